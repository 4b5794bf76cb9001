/*
 * Serves connection bytes to a reader while copying each byte it hands out into a growing byte
 * array, and submits a trimmed copy of that array to the CacheManager once. Reads take from an
 * internal buffer; when it runs dry the stream asks the Connection for more, and then reads buf as
 * pushData leaves it. Submission happens at end of data or on close, and only if caching was on at
 * construction and the copy stayed under the manager's size limit before each append. Reading is
 * serialized on one lock and submission on another, and close clears the hooks after submitting.
 */
package ice.net;

import ice.util.ICEException;
import ice.util.MemoryManager;

import java.io.IOException;
import java.io.InputStream;

/** 
 * InputStream over connection data that copies what is read into a
 * buffer and submits it to the CacheManager when the data is done
 * or the stream is closed.
 */
public class CachedInputStream extends InputStream
{
    /**
     * Shared by all instances and reset from MemoryManager.getInstance by every constructor; each
     * allocation of the copy asks it first.
     */
    private static MemoryManager memoryManager = null;

    private CacheManager cacheHook;
    private Connection connectionHook;

    /**
     * Internal buffer
     */
    private byte[] buf;

    /**
      * Current offset into internal buffer
      */
    private int bufOffset;
    /**
      * Count of remaining unexamined bytes in buffer
      */
    private int bufLength;

    /**
     * Bytes handed to readers so far, in order; its length is the capacity, while cachedLength
     * counts the used bytes and moves together with cacheOffset.
     */
    protected byte[] cache;
    private int cacheOffset;
    private int cachedLength;

    /**
      * URL this input stream talks to
      */
    private java.net.HttpURLConnection urlCallback;

    private int totalbytes;

    private byte[] stupidbuffer = new byte[1];

    /**
     * Set by markDone; read() then ends the stream once buf is empty.
     */
    private boolean dataDone = false;

    /**
     * Cleared for good once the copy reaches maxCachedSize, which also makes submitToCache return
     * at once.
     */
    private boolean doCaching = false;
    /**
     * Comes from getMaxCacheable: 0 for Flash content or when no cache exists, which turns caching
     * off at the first append; otherwise the top cache's maximum size.
     */
    private int maxCachedSize;
    private int initialCacheSize = 4096;
    private Object readlock, cachelock, cleanupLock;
    /**
     * Set after the first successful submission so that end of data and close do not both submit.
     */
    private boolean hasBeenCached = false;

    /*
     * Constructor's setup internal buffer and copys data into it as needed.
     */
    public CachedInputStream (java.net.HttpURLConnection urlConnection, 
                              CacheManager cacheSource, 
                              Connection source,
                              byte[] arr, 
                              int pos, 
                              int length)
    {
        memoryManager = MemoryManager.getInstance ();
        readlock = new Object ();
        cachelock = new Object ();
        cleanupLock = new Object ();

        // A null array is replaced by zeros of the given length, so the buffer then starts with
        // that many zero bytes.
        if (arr == null)
            arr = new byte[length];

        cacheHook = cacheSource;
        connectionHook = source;
        urlCallback = urlConnection;
        buf = new byte[ length ];
        // The caller's range is copied, so later changes to arr do not reach the stream.
        System.arraycopy (arr, pos, buf, 0, length);
        bufOffset = 0;
        bufLength = length;

        if (cacheHook != null)
        {
            doCaching = cacheHook.isCacheOn ();
            maxCachedSize = cacheHook.getMaxCacheable (urlCallback);
        }
        else
        {
            doCaching = false;
            maxCachedSize = 0;
        }

    }

    void markDone ()
    {
        dataDone = true;
    }

    protected void submitToCache () throws ICEException
    {
        if (!doCaching)
            return;

        synchronized (cachelock)
        {
            // hasBeenCached is tested under cachelock, so a read that hits the end and a
            // concurrent close submit only once.
            if (!hasBeenCached)
                if (cacheHook != null)
                {
                    // On failure the partial copy is dropped and hasBeenCached stays false. The
                    // reader's end of stream and close go on as usual.
                    if (!memoryManager.canAllocate(cachedLength))
                    {
                        cache = null;
                        return;
                    }

                    byte[] tempArr = null;
                    try {
                        // The array holds only the used part, e.g. 5000 bytes out of an 8000-byte
                        // copy.
                        tempArr = new byte[cachedLength];
                    } catch ( OutOfMemoryError ex)
                    {
                        cache = null;
                        return;
                    }


                    // cache is null when nothing was read or a growth failed, and then nothing is
                    // submitted.
                    if (cache != null)
                    {
                        System.arraycopy (cache, 0, tempArr, 0, cachedLength);
                        cacheHook.submit (tempArr, urlCallback);
                        hasBeenCached = true;
                    }
                }

        }

    }

    /**
      * This routine handles growth of the Cache by passing the array to
      * the CacheManager class for submission to the caches
      */

    protected void addCache (byte[] b, int start, int len) throws ICEException
    {
        if (!doCaching)
            return;

        // The limit is tested before appending, so the last chunk may take cachedLength past
        // maxCachedSize; the next call then stops caching.
        if (cachedLength >= maxCachedSize)
        {
            doCaching = false;
            return;
        }

        if (cache == null)
        {
            if (!memoryManager.canAllocate(initialCacheSize))
                throw new ICEException(2, 3, 2);
            cache = new byte[initialCacheSize];
            cacheOffset = 0;
            cachedLength = 0;
        }

        // Grows when fewer than len + 1 bytes are free; the new size always holds cacheOffset +
        // len.
        if (cache.length - (cacheOffset + 1) < len)
        {
            byte[] newArr = null;
            int tempLen = cache.length - cacheOffset;
            // With a 4096-byte copy at offset 4000 and len 200, tempLen is 96 and 200 is not above
            // 4192, so capacity doubles to 8192; a len above that sum gets cache.length + len
            // instead.
            if (len > cache.length + tempLen)
                {
                    if (!memoryManager.canAllocate(cache.length + len))
                    {
                        // A failed check drops the partial copy before the exception reaches the
                        // reader.
                        cache = null;
                        throw new ICEException(2, 3, 2);
                    }                                            
                    newArr = new byte[cache.length + len];
                }
            else
                {
                    if (!memoryManager.canAllocate(cache.length*2))
                    {
                        cache = null;
                        throw new ICEException(2, 3, 2);
                    }
                    try
                    {
                        newArr = new byte[cache.length * 2];
                    }
                    catch ( OutOfMemoryError ex)
                    {
                        cache = null;
                        throw new ICEException(2, 3, 2);
                    }
                }

            // Only the used bytes up to cacheOffset are carried over.
            System.arraycopy (cache, 0, newArr, 0, cacheOffset);
            cache = null;
            cache = newArr;
        }

        System.arraycopy (b, start, cache, cacheOffset, len);
        cacheOffset += len;
        cachedLength += len;
    }

    /**
      * This routine handles growth of the Cache by byte by byte so we dont mess around with arrays.      */
    protected void addCache (byte b) throws ICEException
    {
        if (!doCaching)
            return;

        if (cachedLength >= maxCachedSize)
        {
            doCaching = false;
            return;
        }

        try
        {

            //initial cache size of 4000 bytes
            if (cache == null)
            {
                // The single-byte path starts at 4000 bytes rather than initialCacheSize and
                // doubles when full: 4000, 8000, 16000.
                if (!memoryManager.canAllocate(4000)) 
                {
                    throw new ICEException(2, 3, 2);
                }

                cache = new byte[4000];
                cacheOffset = 0;
                cachedLength = 0;
            }

            if (cache.length - cacheOffset > 0)
            {
                cache[cacheOffset] = b;
                cacheOffset++;
                cachedLength++;
                return;
            }

            //grow cache by factor of two
            byte[] newArr;

            if (!memoryManager.canAllocate(cache.length * 2))
                {
                cache = null;
                throw new ICEException(2, 3, 2);
                }             
            
            newArr = new byte[cache.length * 2];

            System.arraycopy (cache, 0, newArr, 0, cacheOffset);
            cache = null;
            cache = newArr;
            cache[cacheOffset] = b;
            cacheOffset++;
            cachedLength++;
        }
        catch ( OutOfMemoryError ex )
        {
            // The partial copy is dropped before a fresh OutOfMemoryError goes to the reader; an
            // ICEException from the checks passes through this catch unchanged.
            cache = null;
            throw new OutOfMemoryError();
        }

    }

    public int available () throws IOException
    {
        // Counts only the bytes left in the current buffer, not what the connection may still
        // deliver; 0 once the buffer is dropped.
        if (buf != null)
        {
            return bufLength;
        }
        else
            return 0;

    }

    /**
     * Closes the InputStream; the data read so far is submitted to the cache.
     */
    public void close () throws IOException
    {
        // Submitting first lets a partly read stream still be cached; nulling cacheHook below
        // makes later submit calls do nothing.
        submitToCache ();

        synchronized (cleanupLock)
        {
            buf = null;
            connectionHook.close ();
            urlCallback = null;
            cacheHook = null;
        }

    }

    /**
    * Read byte by byte
    * Offset and 
     * data pumping is handled here.
     */
    public int read () throws IOException
    {
        synchronized (readlock)
        {
            // An empty buffer is dropped and the end states are checked in order: markDone first,
            // then the connection.
            if (bufLength <= 0)
            {
                bufOffset = 0;
                bufLength = 0;
                buf = null;

                if (dataDone)
                {
                    submitToCache ();
                    return -1;
                }

                // The lines below read buf, which was just set to null, so this path needs
                // moreData to have refilled it, as pushData does.
                if (connectionHook.moreData ())
                    {
                        addCache (buf[ bufOffset ]);
                        bufOffset++;
                        bufLength--;

                        // Masking maps the signed byte to 0..255, so a 0xFF byte returns 255 and
                        // not -1, which means end of stream.
                        return buf[ bufOffset  -  1 ] & 0xFF;
                    }
                else
                {
                    submitToCache ();
                    return -1;
                }

            }
            else
            {
                int retindex = bufOffset;
                // Every byte returned is also appended to the copy before the offsets move.
                addCache (buf[ retindex ]);
                bufOffset++;
                bufLength--;

                return buf[ retindex ] & 0xFF;

            }
        }

    }

    /**
    * Helper function to load the array with external data
    * Replaces the internal buffer with a copy of the given data
    */

    public synchronized boolean pushData (byte[] arr, int off, int len) throws ICEException
    {
        // Synchronized on the stream, not on readlock; unread bytes of the old buffer are
        // replaced, not kept. It always returns true.
        buf = new byte[len];

        bufOffset = 0;
        bufLength = len;
        System.arraycopy (arr, off, buf, 0, len);

        return true;

    }

    /** 
      * Read len bytes into a byte array.
      * Offset and data pumping is handled here.
      */

    public int read (byte[] arr, int offset, int arrLength) throws IOException
    {
        // Unlike read(), this early end does not call submitToCache.
        if (dataDone && (buf == null))
            return -1;

        int ret = 0;

        synchronized (readlock)
        {
            // When the buffer holds fewer bytes than asked, only those are returned: 3 buffered of
            // 10 asked returns 3 and empties the buffer.
            if (bufLength < arrLength)
            {
                if ((buf != null) && (bufLength > 0))
                {
                    ret += bufLength;
                    System.arraycopy (buf, bufOffset, arr, offset, bufLength);
                    addCache (buf, bufOffset, bufLength);
                    offset += bufLength;
                    arrLength -= bufLength;
                    bufOffset = 0;
                    bufLength = 0;
                    buf = null;

                    return ret;
                }

                // Only reached with an empty buffer; after moreData refills it, at most arrLength
                // bytes are copied and the rest stays for the next call.
                if (connectionHook.moreData ())
                {
                if (bufLength > arrLength)
                {
                     ret += arrLength;
                     System.arraycopy (buf, bufOffset, arr, offset, arrLength);
                     addCache (buf, bufOffset, arrLength);
                     bufOffset += arrLength;
                     bufLength -= arrLength;
                     return ret;
                }
                else
                    {
                    ret += bufLength;
                    System.arraycopy (buf, bufOffset, arr, offset, bufLength);
                    addCache (buf, bufOffset, bufLength);
                     
                    offset += bufLength;
                    arrLength -= bufLength;
                    bufOffset = 0;
                    bufLength = 0;
                    buf = null;

                     return ret;
                }
                }
                 else
                {
                    // With no more data the copy is submitted and -1 ends the stream.
                    submitToCache ();
                     return -1;
                 }

             }
             else
             {
                // Exactly arrLength bytes are copied: 10 buffered and 4 asked leaves bufOffset 4
                // and bufLength 6; an emptied buffer is dropped.
                ret = arrLength;
                System.arraycopy (buf, bufOffset, arr, offset, arrLength);
                addCache (buf, bufOffset, arrLength);
                bufOffset += arrLength;
                bufLength -= arrLength;
                if (bufLength <= 0)
                    {
                    bufOffset = 0;
                    bufLength = 0;
                    buf = null;
                }

                return ret;
             }

        }

     }

}
