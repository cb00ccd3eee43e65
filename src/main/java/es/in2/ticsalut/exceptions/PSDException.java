package es.in2.ticsalut.exceptions;

/**
 * Exception thrown by the PSD library.
 */
public class PSDException extends Exception {

    /**
     * Carries only a message, so wrapped exceptions keep their message text but lose their type
     * and stack.
     */
    public PSDException(String error){
        super(error);
    }

}
