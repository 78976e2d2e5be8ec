/*
 * Checked exception, with or without a detail message, holding no extra state.
 */
package jp.veltavia.sge.a;

public class SgeException extends Exception {

    public SgeException() {
        super();
    }
    
    public SgeException(String detailMessage) {
        super(detailMessage);
    }
    
}
