package Liberty.compiler.Analysis;

/**
 * An <Code>AnalysisException</Code> gets thrown when analysis extension
 * determines that a condition is true and immediate halting of the
 * compilation may be necessary depending on usage context.
 */

public class AnalysisException extends Exception
{
    /**
     * Construct the exception object.
     */
    public AnalysisException(String cause) 
    {
	// A checked Exception, so callers must catch or declare it, unlike AnalysisError.
	super(cause);
    }
};
