/*
 * Carries the outcome of checking a time-stamp: a pass flag, an error text and a numeric response
 * type, each set and read through plain accessors with no checks linking them.
 */
package org.valtavex.ies.timeStamp;

public class ValidationResultBMc  {
    
        /**
         * Null until set; nothing keeps it in step with validacion.
         */
        private String   estadoError;
        
        /**
         * Zero until set; the class places no limit on its range.
         */
        private int tipoRespuesta;
        
        /**
         * False until set.
         */
        private boolean validacion;
       
        public int getTipoRespuesta() {
            return tipoRespuesta;
        }

        public void setTipoRespuesta(int tipoRespuesta) {
            this.tipoRespuesta = tipoRespuesta;
        }    
        
       
        /**
         * @return the validacion
         */
        public boolean isValidacion() {
            return validacion;
        }

        /**
         * @param validacion the validacion to set
         */
        public void setValidacion(boolean validacion) {
            this.validacion = validacion;
        }

        /**
         * @return the estadoError
         */
        public String getEstadoError() {
            return estadoError;
        }

        /**
         * @param estadoError the estadoError to set
         */
        public void setEstadoError(String estadoError) {
            this.estadoError = estadoError;
        }
    
}
