package com.belrito.xsp.performance;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class used to map removable String Indexes with 
 * an integer index.
 */
public class TableWrapper
{
    private String name;
    
    // the mapping hashtable : used to map the string indexes to the integer index.
    private Hashtable stringToIntMap;
    
    // the list of known/used int indexes
    private TreeSet integerIndexesUsed;
    
    // the index to use if the user doesn't specify one
    private int nextIndexToUse;
    
    /**
     * Strings can be used alone as indexes, the index given as a parameter will be
     * mapped to a unique integer index between 1 and maxInt.
     * Example: the client uses strings such as "YahooMailPop3" as indexes.
     * Using this class, an internal map will be created and used to add unique integer
     * indexes to that wanted Strings. The first free index will be allocated, and the 
     * String mapped to it.
     */
    public TableWrapper( String pName )
    {
        name = pName;
        stringToIntMap = new Hashtable();
        integerIndexesUsed = new TreeSet();
        // nextIndexToUse is never a used index. Automatic allocation starts at 1, so 0 and
        // negatives appear only when given explicitly.
        nextIndexToUse = 1;
    }
    
    public String getName()
    {
        return name;
    }
    
    /**
     * Return the first known int index in the list
     */
    public synchronized int getFirstIndexValue()
    {
        if (integerIndexesUsed.isEmpty() == false)
        {
            return ((Integer)integerIndexesUsed.first()).intValue();
        }
        // Integer.MAX_VALUE signals that no index is in use.
        return Integer.MAX_VALUE;
    }
    
    /**
     * Return the next known int index in the list
     */
    public synchronized int getNextIndexValue(int intIndex)
    {
        // Finds the smallest used index strictly above intIndex. When intIndex is the largest, it
        // returns intIndex itself, so callers detect the end by equality. Example: with {1, 2, 7},
        // next(2) = 7 and next(7) = 7.
        SortedSet nextTreeSet = integerIndexesUsed.tailSet( Integer.valueOf(intIndex + 1) );
        if ((nextTreeSet != null) && (nextTreeSet.size() >= 1))
        {
            // Returns an array containing all of the elements in this tail set.
            Object[] nextObject = nextTreeSet.toArray();
            return ((Integer)nextObject[0]).intValue();
        }
        else
        {
            return intIndex;
        }
    }
    
    // Marks the int index as used; if it was the next free index,
    // moves nextIndexToUse past all used indexes.
    public synchronized void addIndex(int intIndex)
    {
        integerIndexesUsed.add(intIndex);
        
        // Only the next free index moves the counter, skipping every used index after it. Example:
        // with {1, 2, 4} and next 3, adding 3 moves next to 5. Adding any other index leaves next
        // alone.
        if (intIndex == nextIndexToUse)
        {
            ++nextIndexToUse;
            while (indexExists(nextIndexToUse) == true)
            {
                ++nextIndexToUse;
            }
        }
    }
    
    /**
     * Add string index 
     * @return The integer index associated to the stringIndex
     */
    public synchronized int addIndex(String stringIndex)
    {
        int intIndex;
        // A string already mapped keeps its index and marks nothing new.
        if (indexExists(stringIndex) == false)
        {
            // nextIndexToUse is never in use, so a new string always gets an index no other row
            // holds.
            intIndex = nextIndexToUse;
            
            stringToIntMap.put(stringIndex, Integer.valueOf(intIndex));
            
            addIndex(intIndex);
        }
        else
        {
            intIndex = getIndex(stringIndex);
        }
        
        return intIndex;
    }
    
    /**
     * Add string index 
     * @return The integer index associated to the stringIndex
     */
    public synchronized int addIndex(String stringIndex, int index)
    {
        if (indexExists(stringIndex) == false)
        {
            stringToIntMap.put(stringIndex, Integer.valueOf(index));
            addIndex(index);
        }
        else if (getIndex(stringIndex) != index)
        {
            String msg;
            msg = "There is already an index associated with stringIndex " + stringIndex;
            throw new IllegalArgumentException(msg);
        }
        
        return index;
    }
    
    /**
     * Given a "table index", return the "string version" of that
     * index.  An empty string is returned if the given index isn't used.
     * @param intIndex
     * @return the "string version" of the given "table index"
     */
    public String getStringValue(int intIndex)
    {
        // Linear scan of the map. Returns "" both for an unused index and for one marked used with
        // no string mapped to it.
        String retval = "";
        
        if (indexExists(intIndex) == true)
        {
            Enumeration keys = stringToIntMap.keys();
            String currKey = null;
            Integer value = null;
            while (keys.hasMoreElements() == true)
            {
                currKey = (String)keys.nextElement();
                value = (Integer)stringToIntMap.get(currKey);
                if (value.intValue() == intIndex)
                {
                    retval = currKey;
                    break;
                }
            }
        }
        
        return retval;
    }
    
    /**
     * Call indexExists(String stringIndex) before calling this method
     * to know if there is an int index associated to the stringIndex!!!
     * If there is not, Integer.MAX_VALUE will always be returned.
     */
    public int getIndex(String stringIndex)
    {
        if (indexExists(stringIndex) == true)
        {
            return ((Integer)stringToIntMap.get(stringIndex)).intValue();
        }
        else
        {
            return Integer.MAX_VALUE;
        }
    }
    
    /**
     * Used for int indexes that were added not using a String index
     */
    public synchronized void removeIndex(int intIndex)
    {
        // nextIndexToUse is left unchanged, so a freed index below it is not allocated again.
        // Example: "a" gets 1 and "b" gets 2; after removing "a", adding "c" gets 3.
        integerIndexesUsed.remove(intIndex);
    }
    
    public synchronized void removeIndex(String stringIndex)
    {
        if (indexExists(stringIndex) == true)
        {
            int intIndex = getIndex(stringIndex);
            // The index is read first, because getIndex returns Integer.MAX_VALUE once the mapping
            // is gone.
            stringToIntMap.remove(stringIndex);
            removeIndex(intIndex);
        }
    }
    
    protected synchronized boolean indexExists(int intIndex)
    {
        return integerIndexesUsed.contains(intIndex);
    }
    
    protected boolean indexExists(String stringIndex)
    {
        return stringToIntMap.containsKey(stringIndex);
    }
    
    protected void printIndexes()
    {
        System.out.println("---------------------------------");
        System.out.println("TableWrapper name: " + name);
        
        System.out.println("string->int map size: " + stringToIntMap.size());
        
        System.out.println("contents:");
        Enumeration keys = stringToIntMap.keys();
        while (keys.hasMoreElements() == true)
        {
            String key = (String)keys.nextElement();
            Integer value = (Integer)stringToIntMap.get(key);
            System.out.println("\t" + key + " -> " + value.toString());
        }
        
        System.out.println("");
        
        System.out.println("known int indexes list size: " + integerIndexesUsed.size());
        System.out.println("contents:");
        Iterator values = integerIndexesUsed.iterator();
        while (values.hasNext() == true)
        {
            Integer value = (Integer)values.next();
            System.out.println("\t" + value.toString());
        }
        
        System.out.println("---------------------------------");
    }
    
    /**
     * Manual exercise that prints the wrapper state to standard output after each step.
     */
    public static void main(String[] args)
    {
        TableWrapper w = new TableWrapper("mySnmpTable");
        w.printIndexes();
        System.out.println("first index is: " + w.getFirstIndexValue());
        System.out.println("next index is: " + w.getNextIndexValue(32));
        System.out.println("index at -toto- is: " + w.getIndex("toto"));

        // test 1
        w.addIndex(7);
        w.printIndexes();
        w.removeIndex(5);
        w.removeIndex("tata");
        w.printIndexes();

        // Adding 1 moves next from 1 to 2, so "toto" gets 2, "abc" 3 and "def" 4, and next ends at
        // 5. Index 7 was added earlier without a string.
        w.addIndex(1);
        w.addIndex("toto");
        w.printIndexes();

        w.addIndex("abc");
        w.addIndex("def");
        w.printIndexes();
        // Re-adding "abc" returns 3. Re-adding 2 and 7 changes nothing, since neither equals next.
        w.addIndex("abc");
        w.addIndex(2);
        w.addIndex(7);
        w.printIndexes();
        
        // tests 2
        System.out.println("first index is: " + w.getFirstIndexValue());

        // Expected output is 2, 3, 7 and 7, the last because 7 is the largest used index.
        System.out.println("next index is: " + w.getNextIndexValue(1));
        System.out.println("next index is: " + w.getNextIndexValue(2));
        System.out.println("next index is: " + w.getNextIndexValue(5));
        System.out.println("next index is: " + w.getNextIndexValue(7));
        System.out.println("index of xyz is: " + w.getIndex("xyz"));
        System.out.println("index of def is: " + w.getIndex("def"));
        System.out.println("String index for 2 is: " + w.getStringValue(2));
        System.out.println("String index for 3 is: " + w.getStringValue(3));
        System.out.println("String index for 4 is: " + w.getStringValue(4));
        
        // test 3
        w.removeIndex("toto");
        w.removeIndex("abc");
        w.removeIndex("def");
        w.printIndexes();
        w.removeIndex(7);
        w.printIndexes();
    }
}
