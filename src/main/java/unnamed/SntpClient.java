package unnamed;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client class for retrieving network time.
 */
public final class SntpClient
{
    /**
     * ntpTime is the network time at the moment responseTicks was read from elapsedRealtime, so
     * the two are used as a pair. All three fields keep their previous values when a request
     * fails.
     */
    private long   ntpTime;
    private long   roundTripDelay;
    private long   responseTicks;

    /**
     * Get the network time.
     * 
     * @param address server address to resolve name
     * @param timeout network timeout
     * @return true if the time was received from the server.
     */
    public boolean requestTime(String address, int timeout)
    {
        DatagramSocket socket = null;
        try
        {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress serverAddress = InetAddress.getByName(address);
            byte[] buf = new byte[48];
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddress, 123);

            // set mode = 3 (client) and version = 3
            // mode is in low 3 bits of first byte
            // version is in bits 3-5 of first byte
            buf[0] = 0x1B;

            // Wall-clock time is read only once. Elapsed ticks measure the round trip, so a clock
            // change during the request cannot skew it.
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            
            // The server echoes this transmit timestamp back as the originate timestamp, which is
            // read from offset 24.
            writeTimestamp(buf, 40, requestTime);

            socket.send(packet);

            // get response
            packet = new DatagramPacket(buf, buf.length);
            // The reply overwrites buf, so the timestamps read below come from the server.
            socket.receive(packet);

            // extract timestamps
            long responseTicks = SystemClock.elapsedRealtime();
            long deltaTicks = responseTicks - requestTicks;
            long responseTime = requestTime + deltaTicks;

            // Offset example: originate 1000, receive 1600, return 1610 and response 1020 give
            // (600 + 590) / 2 = 595, so ntpTime is 1615.
            long originateTime = readTimestamp(buf, 24);
            long receiveTime = readTimestamp(buf, 32);
            long returnTime = readTimestamp(buf, 40);

            // Compute offset
            long clockOffset = ((receiveTime - originateTime) + (returnTime - responseTime))/2;	

            ntpTime = responseTime + clockOffset;
            this.responseTicks = responseTicks;
            // The server's hold time is excluded. For example, 20 ms elapsed minus 10 ms between
            // receive and return leaves a 10 ms round trip.
            this.roundTripDelay = deltaTicks - (returnTime - receiveTime);

        }
        catch (Exception e)
        {
            // Any failure, including a receive timeout, returns false.
            return false;
        }
        finally
        {
            if (socket != null)
                socket.close();
        }

        return true;
    }

    /**
     * Returns the time computed from the NTP transaction.
     *
     * @return time value in milliseconds
     */
    public long getNtpTime() 
    {
        return ntpTime;
    }


    /**
     * Returns the reference clock value (value of SystemClock.elapsedRealtime())
     * corresponding to the NTP time.
     *
     * @return reference clock corresponding to the NTP time.
     */
    public long getResponseTicks()
    {
        return responseTicks;
    }

    private long readUnsignedInt(byte[] buffer, int offset)	
    {
        byte b0 = buffer[offset];
        byte b1 = buffer[offset+1];
        byte b2 = buffer[offset+2];
        byte b3 = buffer[offset+3];
        
        // Converts a signed byte to 0..255. For example, 0xFF (-1) becomes 0x7F + 0x80 = 255.
        long b0ms = (b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0;
        long b1ms = (b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1;
        long b2ms = (b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2;
        long b3ms = (b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3;
       
        long s0 = (b0ms) << 24;
        long s1 = (b1ms) << 16;
        long s2 = (b2ms) << 8;
        long s3 = b3ms;
        
        // The result is an unsigned 32-bit value held in a long and is never negative.
        return s0 + s1 + s2 + s3;
    }
    
    /**
     * Reads the NTP time stamp at the given offset in the buffer and returns
     * it as a system time (milliseconds since January 1, 1970).
     */
    private long readTimestamp(byte[] buffer, int offset) 
    {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction  = readUnsignedInt(buffer, offset + 4);
        // The fraction counts 1/2^32 of a second, so 0x80000000 gives 500 ms. The epoch constant
        // must stay in step with writeTimestamp.
        return ((seconds - 0x83aa7e80L) * 1000) + ((fraction * 1000) / 0x100000000L);
    }

    /**
     * Writes system time (milliseconds since January 1, 1970)
     * as an NTP time stamp at the given offset in the buffer.
     */
    private void writeTimestamp(byte[] buffer, int offset, long time) 
    {
        long seconds = time / 1000;
        long milliseconds = time - seconds * 1000;
        long ntpSeconds  = seconds + 0x83aa7e80L;
        // Inverse of the fraction read, so 500 ms becomes 0x80000000.
        long ntpMilliseconds = (milliseconds * 0x100000000L) / 1000;

        // write seconds in big endian format
        buffer[offset++] = (byte)(ntpSeconds >> 24);
        buffer[offset++] = (byte)(ntpSeconds >> 16);
        buffer[offset++] = (byte)(ntpSeconds >> 8);
        buffer[offset++] = (byte)(ntpSeconds >> 0);

        // write fraction in big endian format
        buffer[offset++] = (byte)(ntpMilliseconds >> 24);
        buffer[offset++] = (byte)(ntpMilliseconds >> 16);
        buffer[offset++] = (byte)(ntpMilliseconds >> 8);
        buffer[offset++] = (byte)(Math.random()*255.0);
    }
}
