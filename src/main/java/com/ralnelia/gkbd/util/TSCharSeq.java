/*
 * A growable char buffer that implements CharSequence and is edited in place. count marks how many
 * leading chars of value are live, and mutators move count rather than clearing the array. Appends
 * and inserts call expandCapacity when the new count exceeds the array; it reallocates with 50
 * spare slots and copies the live chars. Instances can be reused through a static pool:
 * obtainBuilder pops a cleared instance or makes a new one, and recycle clears an instance and
 * pushes it back, both under a lock on the pool list.
 */
package com.ralnelia.gkbd.util;

import java.util.ArrayList;

public class TSCharSeq implements java.lang.CharSequence {
    // Pool of recycled instances handed out by obtainBuilder()
    static ArrayList<TSCharSeq> mPBuilderool =  new ArrayList<TSCharSeq>();

    /**
     * Pops the last pooled instance, or creates one with the default 50-char capacity when the
     * pool is empty; a pooled instance keeps whatever capacity its array grew to.
     */
    public static TSCharSeq obtainBuilder() {
        synchronized (mPBuilderool) {
            int cnt = mPBuilderool.size();
            if(cnt < 1) return new TSCharSeq();
            TSCharSeq b = mPBuilderool.get(cnt-1);
            b.clear();
            mPBuilderool.remove(cnt-1);
            return b;
        }
    }
    public void recycle() { recyleBuilder(this); }

    /**
     * Ignores null; clearing only resets count, so the old chars stay in the array until they are
     * overwritten.
     */
    protected static void recyleBuilder(TSCharSeq b) {
        if( b==null) return;
        synchronized (mPBuilderool) {
            b.clear();
            mPBuilderool.add(b);
        }
    }

    private final static int DEF_SIZE = 50;
    /**
     * Growth adds this many slots beyond the required capacity, so a run of single-char appends
     * reallocates only once every 50 chars.
     */
    private final static int DEF_INC_SIZE = DEF_SIZE;
    private char[] value;
    /**
     * Number of live chars at the front of value; readers ignore chars at or past this index.
     */
    private int count;

    public TSCharSeq() { this(DEF_SIZE);}
    public TSCharSeq(int size) { value = new char[size]; }

    public TSCharSeq set(CharSequence s) {
        if (s == null)  return clear();
        return set(s, 0, s.length());
    }

    /**
     * Replaces the content with s[start, end); an out-of-range span leaves the buffer empty,
     * because append ignores the span after the clear.
     */
    public TSCharSeq set(CharSequence s, int start, int end) {
        clear();
        return append(s, start, end);
    }


    public TSCharSeq clear() {
        count = 0;
        return this;
    }

    /**
     * Compares only the live chars, so two buffers with the same text are equal even if their
     * capacities or stale tail chars differ; sb must be non-null, since its length is read.
     */
    public boolean equals(TSCharSeq sb) {
        if (this == sb) {
            return true;
        }
        if (this.length() != sb.length()) {
            return false;
        }
        for (int i = 0; i < count; i++)
        {
            if (this.value[i] != sb.value[i]) {
                return false;
            }
        }
        return true;
    }
    /**
     * A linear scan from fromIndex; fromIndex must be non-negative, because the array is indexed
     * directly.
     */
    public int indexOf(char c, int fromIndex) {
        if (fromIndex >= count)
        {
            return -1;
        }
        for (int i = fromIndex; i < count; i++)
        {
            if (this.value[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(char c)
    {
        for (int i = count - 1; i >= 0; i--)
        {
            if (this.value[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops trailing chars whose code is at or below the space char, which covers space, tab and
     * newline; for "ab" followed by a space and a newline, count goes from 4 to 2, and an
     * all-blank buffer ends up empty.
     */
    public TSCharSeq trimRight() {
        int i = this.count - 1;
        while (i >= 0)
        {
            if (this.value[i] > ' ') {
                break;
            }
            this.count = i;i--;
        }
        return this;
    }

    /**
     * Exposes the backing array itself; only the first length() entries are meaningful, and the
     * reference changes whenever the buffer grows.
     */
    public final char[] getValue() {
        return this.value;
    }
    public int length() {
        return count;
    }

    public int capacity() {
        return this.value.length;
    }

    /**
     * Shifts the remaining chars left over the deleted prefix: on "hello" with len 2, the loop
     * copies "llo" to index 0 and count becomes 3; a len at or past count empties the buffer.
     */
    public TSCharSeq deleteAtStart(int len) {
        if (len < 0) return this;
        if (len >= count) return clear();

        for (int i = 0; i < count - len; i++)
        {
            this.value[i] = this.value[(i + len)];
        }
        count = (count - len);
        return this;
    }

    /**
     * Only lowers count and leaves the array untouched; a zero or negative len changes nothing.
     */
    public TSCharSeq deleteAtEnd(int len) {
        if (len <= 0) return this;
        if (len >= count) count = 0;
        else count = (count - len);

        return this;
    }
    /**
     * Callers pass the needed count, not a growth amount: for count 48 in a 50-slot array,
     * appending 5 chars asks for 53 and gets a 103-slot array with the 48 live chars copied.
     */
    private void expandCapacity(int minimumCapacity)
    {
        char[] tmp = new char[minimumCapacity + DEF_INC_SIZE]; // 50 is extended size
        int newLen = length();
        if (newLen > 0) System.arraycopy(value, 0, tmp, 0, newLen);

        value = tmp;
    }

    public char charAt(int where) {
        if ((where < 0) || (where >= this.count)) {
            throw new StringIndexOutOfBoundsException(where);
        }
        return this.value[where];
    }

    public void getChars(int srcBegin, int srcEnd, char[] dest, int dstBegin)
    {
        if (srcBegin < 0)
        {
            throw new StringIndexOutOfBoundsException(srcBegin);
        }
        if ((srcEnd < 0) || (srcEnd > this.count))
        {
            throw new StringIndexOutOfBoundsException(srcEnd);
        }
        if (srcBegin > srcEnd)
        {
            throw new StringIndexOutOfBoundsException("srcBegin > srcEnd");
        }
        System.arraycopy(this.value, srcBegin, dest, dstBegin, srcEnd - srcBegin);
    }


    public void setCharAt(int where, char ch)
    {
        if ((where < 0) || (where >= this.count)) {
            throw new StringIndexOutOfBoundsException(where);
        }
        this.value[where] = ch;
    }

    public TSCharSeq append(CharSequence str)
    {
        if (str == null) return this;
        return append(str, 0, str.length());
    }
    /**
     * Ignores a null source or a span outside s instead of throwing; the loop advances count
     * itself, and the final assignment sets the same value.
     */
    public TSCharSeq append(CharSequence s, int start, int end)
    {
        if (s == null) return this;
        if ((start < 0) || (start > end) || (end > s.length()) ) return this;

        int newsize = end - start;
        if(newsize == 0) return this;
        newsize += this.count;
        if (newsize > this.value.length) this.expandCapacity(newsize);
        for (int i = start ; i < end; i++) {
            this.value[this.count++] = s.charAt(i);
        }
        this.count = newsize;
        return this;
    }
    /**
     * str must be non-null; it is copied whole after the live chars.
     */
    public TSCharSeq append(char[] str)
    {
        int newCount = this.count + str.length;
        if (newCount > this.value.length) this.expandCapacity(newCount);

        System.arraycopy(str, 0, this.value, this.count, str.length);
        this.count = newCount;
        return this;
    }

    /**
     * offset and len are passed straight to System.arraycopy, which throws on a span outside str.
     */
    public TSCharSeq append(char[] str, int offset, int len)
    {
        int newCount = this.count + len;
        if (newCount > this.value.length) this.expandCapacity(newCount);

        System.arraycopy(str, offset, this.value, this.count, len);
        this.count = newCount;
        return this;
    }

    public TSCharSeq append(char str)
    {
        int newCount = this.count + 1;
        if (newCount > this.value.length) this.expandCapacity(newCount);

        this.value[(this.count++)] = str;
        return this;
    }
    /**
     * Returns a new TSCharSeq, not one from the pool, holding a copy of chars [start, end).
     */
    public CharSequence subSequence(int start, int end) {
        if ((start < 0) || (end < start)) throw new IndexOutOfBoundsException();
        int count = this.length();
        if ((start > count) || (end > count)) throw new IndexOutOfBoundsException();

        int len = end - start;
        TSCharSeq ret = new TSCharSeq();
        if(len < 0) return ret;
        return ret.append(this.value, start, len);
    }

    /**
     * Opens a gap by shifting value[index, count) right by len, then copies the slice into it:
     * inserting "XY" at 1 into "abc" moves "bc" to index 3 and gives "aXYbc".
     */
    public TSCharSeq insert(int index, char[] str, int offset, int len) {
        if ((index < 0) || (index > length())) {
            throw new StringIndexOutOfBoundsException(index);
        }
        if ((offset < 0) || (len < 0) || (offset > str.length - len)) {
            throw new StringIndexOutOfBoundsException("offset " + offset + ", len " + len + ", str.length " + str.length);
        }
        int newCount = this.count + len;
        if (newCount > this.value.length) this.expandCapacity(newCount);

        // System.arraycopy copies as if through a temporary array, so this overlapping right shift
        // does not overwrite chars it has not yet read.
        System.arraycopy(this.value, index, this.value, index + len, this.count - index);
        System.arraycopy(str, offset, this.value, index, len);
        this.count = newCount;
        return this;
    }

    public TSCharSeq insert(int index, char[] str) {
        if ((index < 0) || (index > length())) {
            throw new StringIndexOutOfBoundsException(index);
        }
        int len = str.length;
        int newCount = this.count + len;
        if (newCount > this.value.length) this.expandCapacity(newCount);

        System.arraycopy(this.value, index, this.value, index + len, this.count - index);
        System.arraycopy(str, 0, this.value, index, len);
        this.count = newCount;
        return this;
    }

    /**
     * A null sequence is inserted as the text null.
     */
    public TSCharSeq insert(int dstOffset, CharSequence str) {
        if (str == null) str = "null";
        return insert(dstOffset, str, 0, str.length());
    }

    /**
     * Unlike append, bad offsets here throw IndexOutOfBoundsException; an empty span returns
     * before any capacity change.
     */
    public TSCharSeq insert(int dstOffset, CharSequence s, int start, int end) {
        if (s == null) s = "null";
        if ((dstOffset < 0) || (dstOffset > length())) {
            throw new IndexOutOfBoundsException("dstOffset " + dstOffset);
        }
        if ((start < 0) || (end < 0) || (start > end) || (end > s.length()))
        {
            throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", s.length() " + s.length());
        }
        int len = end - start;
        if(len == 0) return this;

        int newCount = count + len;
        if (newCount > value.length) expandCapacity(newCount);

        System.arraycopy(value, dstOffset, value, dstOffset + len, count - dstOffset);
        for (int i = start; i < end; i++) {
            value[(dstOffset++)] = s.charAt(i);
        }
        count = newCount;
        return this;
    }

    /**
     * index is not range-checked here; it must lie in [0, length()] for the shift to be valid.
     */
    public TSCharSeq insert(int index, char ch)
    {
        int newCount = this.count + 1;
        if (newCount > this.value.length) this.expandCapacity(newCount);

        System.arraycopy(this.value, index, this.value, index + 1, this.count - index);
        this.value[index] = ch;
        this.count = newCount;
        return this;
    }

    public String toString(){
        if(value == null || count < 1) return "";
        return new String(value, 0, count);
    }
}
