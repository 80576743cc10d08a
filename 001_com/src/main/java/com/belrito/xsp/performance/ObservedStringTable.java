/*
 * String table whose setValue stores a value and notifies the observer with the index and column
 * id, only when wouldChange(index, value) is true. setValueSilent stores without notifying.
 */
package com.belrito.xsp.performance;

class ObservedStringTable extends StringTable {
    protected ThresholdObserver thObserver;
    protected int columnId; 
    
    /**
     * Constructor
     */
    public ObservedStringTable (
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
