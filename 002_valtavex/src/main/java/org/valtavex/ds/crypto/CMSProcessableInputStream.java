package org.valtavex.ds.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;

/**
 * Contenido CMS (tipo data) sobre un InputStream: escribe los bytes del stream, de modo que la firma CMS separada
 * cubre los rangos firmados del PDF
 */
public class CMSProcessableInputStream implements CMSTypedData
{
	/**
	 * This is the stream itself, not a copy. write reads it to the end and closes it, so a second
	 * write gets no data.
	 */
	private final InputStream in;

	public CMSProcessableInputStream(InputStream is)
	{
		in=is;
	}

	@Override
	public Object getContent()
	{
		// The stream is returned as is. After write it has already been read and closed.
		return in;
	}

	@Override
	public void write(OutputStream out) throws IOException, CMSException
	{
		byte[] buffer=new byte[8192];
		int len;
		// Copies in 8 KB chunks until end of stream.
		while((len=in.read(buffer))>0)
			out.write(buffer, 0, len);
		// The stream is closed here once all of it has been copied.
		in.close();
	}

	@Override
	public ASN1ObjectIdentifier getContentType()
	{
		return CMSObjectIdentifiers.data;
	}
}
