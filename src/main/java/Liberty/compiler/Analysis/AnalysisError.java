package Liberty.compiler.Analysis;

/**
 * An <Code>AnalysisError</Code> gets thrown when analysis extension
 * determines that a condition is true and immediate halting of the
 * compilation is definitely necessary.
 */

public class AnalysisError extends Error
{
    /**
     * Construct the error object.
     */
    public AnalysisError(String cause) 
    {
	// Being an Error, this is unchecked and callers need not declare it.
	super(cause);
    }
};
