package es.in2.ticsalut.interfaces;

import es.in2.ticsalut.exceptions.PSDException;

/**
 *
 * Callback thrown by the PSD library. This is intent to be implemented anywhere
 * to learn about when some process, management or transaction finishes.
 *
 * @see PSDException
 */
public interface PSDCallback {

    /**
     * success() carries no result, and every failure arrives as a PSDException with a message.
     */
    public void success();
    public void error(PSDException e);

}
