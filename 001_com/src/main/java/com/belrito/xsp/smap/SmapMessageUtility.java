package com.belrito.xsp.smap;

import com.belrito.xsp.performance.PerformanceManager;

/**
 * Serves the management agent's statistic requests from the performance manager.
 */
public class SmapMessageUtility
{
    private SmapMessageUtility()
    {}

    /**
     * Answers each requested statistic. A register or table query answers with the statistic's
     * value, a first or next index query with the index found (the table's wrapper gives the
     * index asked for again at the end of the table), an index lookup with the index of the
     * column value, and an update with the value read back after setting it. A statistic that
     * can't be served is answered with a nil value.
     *
     * @param statistics the requested statistics, or null
     * @return the response; empty when nothing was requested
     */
    public static StatResponseMessage deliverMessage( StatRequestVariable[] statistics )
    {
        StatResponseMessage response = new StatResponseMessage();
        if ( statistics == null )
            return response;
        for ( StatRequestVariable srv : statistics )
        {
            String name = ( srv.getRequestType() == StatRequestVariable.INDEX_LOOKUP_QUERY ) ? srv.getIndexColName()
                : srv.getName();
            Object value;
            try
            {
                value = query( srv );
            }
            catch ( Exception e )
            {
                value = null;
            }
            response.addStatistic( name, ( value == null ) ? null : value.toString(), srv.getIndex() );
        }
        return response;
    }

    private static Object query( StatRequestVariable srv )
        throws Exception
    {
        switch ( srv.getRequestType() )
        {
            case StatRequestVariable.REGISTER_QUERY:
            case StatRequestVariable.TABLE_QUERY:
                return PerformanceManager.getStatistic( srv.getName(), srv.getIndex() );
            case StatRequestVariable.FIRST_INDEX_QUERY:
                return PerformanceManager.getFirstIndexValue( srv.getName() );
            case StatRequestVariable.NEXT_INDEX_QUERY:
                return PerformanceManager.getNextIndexValue( srv.getName(), srv.getIndex() );
            case StatRequestVariable.INDEX_LOOKUP_QUERY:
                return PerformanceManager.getIndexValue( srv.getIndexColName(), srv.getIndexColValue() );
            case StatRequestVariable.UPDATE_REGISTER:
                return PerformanceManager.setStatistic( srv.getName(), srv.getIndex(), srv.getNewValue() );
            default:
                return null;
        }
    }
}
