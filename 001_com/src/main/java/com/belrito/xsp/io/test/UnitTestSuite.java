/*
 * Base class for the test suites: execute prints the suite description, runs doTest, then prints
 * passed, or FAILED with the current case name and a stack trace.
 */
package com.belrito.xsp.io.test;

abstract class UnitTestSuite
{
    String description = "?";
    /**
     * Set by start; stays "?" when a suite never calls start.
     */
    String currentUTC = "?";

    public UnitTestSuite(String suiteDescription)
    {
        this.description = suiteDescription;
    }
    
    public boolean execute()
    {
        boolean passed = true;
        
        System.out.print(new StringBuilder()
            .append("Executing ").append(description)
            .append("...").toString());
        try
        {
            doTest();
            System.out.println("passed");
        }
        catch (Exception oo)
        {
            passed = false;
            System.out.println(new StringBuilder()
                .append("FAILED (").append(currentUTC)
                .append(")").toString());
            // Only Exception is caught; fail throws one to end doTest early.
            oo.printStackTrace(System.out);
        }
        return passed;
    }

    protected abstract void doTest() throws Exception;
    
    protected void start(
            String utc)
    {
        currentUTC = utc;
    }
    
    protected void fail(
            String reason) throws Exception
    {
        throw new Exception(reason);
    }
}
