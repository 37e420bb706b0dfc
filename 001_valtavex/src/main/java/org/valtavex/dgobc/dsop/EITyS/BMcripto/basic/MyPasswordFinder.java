package org.valtavex.dgobc.dsop.EITyS.BMcripto.basic;

import java.io.Console;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.bouncycastle.openssl.PasswordFinder;

/**
 * 
 * Provee la recuperación de un password, ya sea conocida de antemano o pedida
 * por consola o por una ventana de Swing.
 *
 */
public class MyPasswordFinder implements PasswordFinder {

  /**
   * el password que se usara
   */
  private char[] myPassword;
  
  /**
   * palabra que define si ya se lo dieron
   */
  private boolean given;
  
  /**
   * define si se usa la consola para pedir la password
   */
  private boolean wConsole;
  
  /**
   * constructor sin password conocida; se pedirá con una ventana de Swing
   */
  public MyPasswordFinder(){
    myPassword=null;
    wConsole=false;
    given=false;
  }
  
  /**
   * constructor del buscador de contraseñas
   * @param password char[] previamente conocida
   */
  public MyPasswordFinder(char[] password){
    setPassword(password);
    wConsole=false;
    // setPassword already overwrote the caller's array, so this repeats the wipe. The caller's
    // array ends up full of '0' either way.
    Arrays.fill(password,'0');
  }
  
  /**
   * self-explanatory
   * @param wConsole un booleano que define si se va usar la consola para recibir la
   *                 password, de lo contrario se presentará una ventana de Swing 
   */
  public MyPasswordFinder(boolean wConsole){
    myPassword=null;
    given=false;
    this.wConsole=wConsole;
  }

  /**
   * 
   * implementacion de la interfaz de PasswordFinder;
   * si no se dio la password se pide por consola o por una ventana de Swing
   */
  public char[] getPassword() {
	// Once a password is stored, it is returned without prompting. The internal array itself is
	// handed out, so cleanPassword also wipes what the caller holds.
	if(given==true)
	  return myPassword;
    if(wConsole){
      Console myConsole;
      // System.console() is null when there is no interactive terminal, for example under an IDE.
      // In that case the Swing dialog is used instead.
      if((myConsole=System.console())!=null){
    	myPassword=myConsole.readPassword("%s","Ingrese su frase de seguridad:");
      } else {
        JPasswordField lee=new JPasswordField();
        // If the dialog is cancelled, the stored password is null and null is returned. given
        // stays false, so the next call prompts again.
        if(JOptionPane.showConfirmDialog(null,lee,"Ingrese su frase de seguridad (no se pudo obtener la consola)",JOptionPane.OK_CANCEL_OPTION)== JOptionPane.OK_OPTION)
          myPassword= lee.getPassword();
        else
          myPassword=null;
      }
    } else {
      JPasswordField lee=new JPasswordField();
      if(JOptionPane.showConfirmDialog(null,lee,"Ingrese su frase de seguridad",JOptionPane.OK_CANCEL_OPTION)== JOptionPane.OK_OPTION)
        myPassword= lee.getPassword();
      else
        myPassword=null;
    }
    return myPassword;
  } 
  
  /**
   * almacena de forma interna una copia de la clave en el buscador y
   * sobreescribe el arreglo recibido
   * 
   * @param pw La clave
   */
  public void setPassword(char[] pw){
	  myPassword=null;
	  // The password is copied before the source is overwritten, so the finder keeps its own copy
	  // after the caller's array is wiped.
	  myPassword=new char[pw.length];
	  System.arraycopy(pw, 0, myPassword, 0, pw.length);
	  given=true;
	  Arrays.fill(pw,'0');
  }
  
  /**
   * una vez usada la des-identifico completamente
   */
  public void cleanPassword(){
    if(myPassword!=null)
      for(int i=0;i<myPassword.length;i++)
        myPassword[i]=(char)0;
    myPassword=null;
    wConsole=false;
    given=false;
  }
}
