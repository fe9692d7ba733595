package com.mividor.mobile.adkit;

/**
 * Class handles all the exceptions relating to the ad kit. 
 * Extends the generic exception class.
 */
public class AdKitException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * This is a checked exception, so callers must catch or declare it; the constructors mirror
     * those of Exception.
     */
    public AdKitException(String errorMessage) {
        super(errorMessage);
    }
    
    public AdKitException(Throwable throwable) {
        super(throwable);
    }
    
    public AdKitException(String errorMessage, Throwable throwable) {
        super(errorMessage, throwable);
    }
    
}
