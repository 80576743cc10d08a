/*
 * Counter table whose setValue stores a value and then tells the threshold observer the index and
 * this table's column id. It does so only when wouldChange(index, value) returns true; otherwise
 * nothing is stored. setValueSilent stores the value without any notice.
 */
package com.belrito.xsp.performance;

/**
 * Counter table that notifies a threshold observer when a value changes.
 */

class ObservedCounterTable extends CounterTable {
    protected ThresholdObserver thObserver;
    protected int columnId; 
    
    /**
     * Constructor
     */
    public ObservedCounterTable (
            String name, 
            ThresholdObserver observer,
            int columnId) {
        super(name);
        this.thObserver = observer;
        this.columnId = columnId;
    }
    
    public void setValue(int index, Object value) {
        if (wouldChange(index, value)) {
            super.setValue(index, value);
            thObserver.update(3,
                    (long)index, columnId);
        }
    }
    
    public void setValueSilent (int index, Object value) {
        super.setValue(index, value);
    }

    
}
