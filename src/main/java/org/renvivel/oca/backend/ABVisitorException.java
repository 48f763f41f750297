/*
 * Checked exception raised by AB visitors; ABFileWriter uses it to wrap an IOException or to
 * report that a root's name counter has run out.
 */
package org.renvivel.oca.backend;

public class ABVisitorException extends Exception {

	private static final long serialVersionUID = 1245462213868406214L;

    public ABVisitorException()                         { super(); }
    public ABVisitorException(String message)           { super(message); }
    public ABVisitorException(String message, Throwable cause) { super(message, cause); }
    public ABVisitorException(Throwable cause)                 { super(cause); }

}
