package com.belrito.xsp.logging;

import java.util.HashMap;

/**
 * This is a dummy implementation of a LogManager. It will output no messages.
 * It is used to provide a LogManager implementation when a problem arose while
 * fetching the application provided LogManager. This implementation will, at
 * the very least, prevent the application from failing a NullPointerException.
 */
class DefaultLogManager extends LogManager implements LogQueue
{
    /**
     * Channels are cached by name so every lookup of one name returns the same InputChannel;
     * access is guarded by locking this map.
     */
    private HashMap<String, InputChannel> inputChannels = new HashMap<String, InputChannel>();
    
    public short getDefaultSeverity() {        
        // Matches the severity that InputChannel.warn uses.
        return 4;
    }
    
    /* (non-Javadoc)
     * @see com.belrito.xsp.logging.LogManager#getInputChannel(java.lang.String)
     */
    public InputChannel getInputChannel(String name) {
        synchronized (inputChannels)
        {
            InputChannel inputChannel = inputChannels.get(name);
            if (inputChannel == null)
            {
                // The new channel hands its messages to this object, whose enqueue discards every
                // one.
                inputChannel = new InputChannel(name, this);
                inputChannels.put(name, inputChannel);
            }
            return inputChannel;
        }
    }

    /* (non-Javadoc)
     * @see com.belrito.xsp.logging.LogManager#isEnabled()
     */
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setAlarmInterface(LogAlarmInterface alarmInterface)
    {
        return;
    }


    // Implementation of LogQueue
    
    public void enqueue(Message m) {
            // Do nothing;
    }

}
