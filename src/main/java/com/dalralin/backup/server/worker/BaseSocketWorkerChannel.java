/*
 * Carries protocol-buffer MasterMessages to and from an agent over a blocking NIO socket, each
 * framed as a 4-byte size followed by the serialized bytes. open connects to the stored host and
 * port, replacing any live connection, and starts a SocketTimer bound to the socket. Every full
 * read or write resumes that timer, resets it whenever bytes move and stops it afterwards. An
 * IOException that arrives while the timer's exit signal is set is reported as
 * InterruptedException with the timer's message. read passes agent log messages to the subclass
 * hook logAgentMessage and keeps reading, so callers receive only non-log messages.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseSocketWorkerChannel implements AgentChannel {

    private static final Logger logger = LoggerFactory.getLogger(BaseSocketWorkerChannel.class);

    @I18NMessage("{0}")
    public static final String SOCKET_CHANNEL_IO_ERROR_MESSAGE = "Messages.Errors.Main.agent-socket-channel-io-error-message";
    @I18NMessage("Hostname {0} could not be resolved")
    public static final String HOST_UNRESOLVED = "Messages.Errors.Main.agent-host-unresolved";
    @I18NMessage("Agent hostname is null")
    public static final String HOSTNAME_NULL = "Messages.Errors.Main.agent-hostname-null";
    @I18NMessage("Agent port {0} is not valid")
    public static final String PORT_NOT_VALID = "Messages.Errors.Main.agent-port-invalid";
    @I18NMessage("Connection reset unexpectedly.")
    public static final String CONNECTION_RESET = "Messages.Errors.Main.connection-reset";

    public static final long DEFAULT_SOCKET_TIMEOUT = Long.MAX_VALUE;
    public static final long MAX_AGENT_LOG_MESSAGES_TO_KEEP_FOR_ALERTS = 100;

    /**
     * Caps the size of a single read buffer, so a large declared frame is read in pieces of at
     * most 64 KiB rather than allocated up front.
     */
    private static final int READ_CHUNK_SIZE = 64 * 1024;

    private SocketChannel _channel = null;
    /**
     * Created in open for each new connection; fullRead and fullWrite drive it around every
     * transfer.
     */
    SocketTimer timer = null;
    private String host = null;
    private Integer port = 0;


    public BaseSocketWorkerChannel(final String host, final Integer port) {
        this.host = host;
        this.port = port;
        _channel = null;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    @Override
    public SocketChannel getSocketChannel() {
        return _channel;
    }

    /**
     * Any open connection is closed first, so a second call reconnects. A port that
     * InetSocketAddress rejects, such as 70000, gives PORT_NOT_VALID. A hostname that does not
     * resolve gives HOST_UNRESOLVED before any connect is tried.
     */
    @Override
    public void open() throws AgentWorkerException {
        InetSocketAddress addr = null;

        if (isOpen()) {
            try {
                close();
            } catch (IOException ioException) {
                throw new AgentWorkerException(ioException, SOCKET_CHANNEL_IO_ERROR_MESSAGE,
                        ioException.getLocalizedMessage());
            }
        }

        if (host == null) {
            throw new AgentWorkerException(HOSTNAME_NULL);
        }

        try {
            addr = new InetSocketAddress(host, port.intValue());
        } catch (IllegalArgumentException iae) {
            throw new AgentWorkerException(PORT_NOT_VALID, port);
        }

        if (addr.isUnresolved()) {
            throw new AgentWorkerException(HOST_UNRESOLVED, host);
        }

        try {
            // Blocking connect; it returns only once the connection is made or has failed.
            _channel = SocketChannel.open(addr);
        } catch (IOException e) {
            throw new AgentWorkerException(e, SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
        }

        /* Start socket timer, for now infinite */
        timer = new SocketTimer(DEFAULT_SOCKET_TIMEOUT, _channel);
        timer.start();

        /* Enable socket keep alive */
        try {
            // Keep-alive is best effort: if it cannot be enabled the error is ignored and the
            // connection is kept.
            _channel.socket().setKeepAlive(true);
        } catch (SocketException e) {

        }
    }

    @Override
    public void openIfClosed() throws AgentWorkerException {
        if (!isOpen())
            open();
    }

    /**
     * _channel is cleared even when the socket was already closed, so afterwards isOpen is false
     * and openIfClosed reconnects.
     */
    @Override
    public void close() throws IOException {
        if (isOpen()) {
            if (timer != null)
                timer.killTimer();

            _channel.close();
        }

        _channel = null;
    }

    @Override
    public boolean isOpen() {
        return (_channel != null && _channel.isOpen());
    }


    /**
     * Loops until the buffer is full, because one channel read may return fewer bytes than asked
     * for. A return of -1 means the peer ended the stream and is reported as a connection reset.
     */
    private void fullRead(ByteBuffer buffer) throws IOException, InterruptedException {
        long numRead = 0;
        if (timer != null)
            timer.resumeTimer();

        try {
            while (buffer.hasRemaining()) {
                numRead = _channel.read(buffer);
                if (numRead == -1)
                    throw new IOException(logger.getMsgString(CONNECTION_RESET));
                if (numRead > 0 && timer != null)
                    timer.reset();
            }
            // Rewinding puts the position back at zero so the caller can decode what was read, as
            // getInt does on the size buffer.
            buffer.rewind();
        } catch (IOException ioe) {
            // An I/O failure while the timer's exit signal is set is taken as the timer cutting
            // the transfer short and surfaces as InterruptedException.
            if (timer != null && (timer.isExitSignalSet() || timer.isExitSignalSet()))
                throw new InterruptedException(timer.getErrorMessage());
            else
                throw ioe;
        } finally {
            timer.stopTimer();
        }

    }

    /**
     * Loops like fullRead, because a channel write may send only part of the buffer; the timer is
     * reset whenever bytes go out.
     */
    private void fullWrite(ByteBuffer buffer) throws IOException, InterruptedException {
        long numWritten = 0;
        if (timer != null)
            timer.resumeTimer();

        try {
            while (buffer.hasRemaining()) {
                numWritten = _channel.write(buffer);
                if (numWritten > 0 && timer != null)
                    timer.reset();
            }
            buffer.rewind();
        } catch (IOException ioe) {
            if (timer != null && (timer.isExitSignalSet() || timer.isExitSignalSet()))
                throw new InterruptedException(timer.getErrorMessage());
            else
                throw ioe;
        } finally {
            timer.stopTimer();
        }

    }

    @Override
    public void write(MasterProto.MasterMessage msg) throws IOException, InterruptedException {
        final ByteArrayOutputStream msgBytes = new ByteArrayOutputStream();

        // ByteBuffer is big-endian by default, so the prefix for a 300-byte message is 00 00 01
        // 2C.
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.putInt(msg.getSerializedSize());
        // putInt moved the position to 4; rewinding leaves all four bytes remaining for fullWrite.
        sizeBuffer.rewind();
        fullWrite(sizeBuffer);
        msg.writeTo(msgBytes);
        fullWrite(ByteBuffer.wrap(msgBytes.toByteArray()));
    }

    /**
     * Receives each agent log message that read skips; the subclass decides where it goes.
     */
    abstract void logAgentMessage(final CommonProto.LogMessage msg);

    @Override
    public MasterProto.MasterMessage read() throws IOException, InterruptedException {
        MasterProto.MasterMessage result;

        while (true) {

            // A fresh builder on each pass keeps the fields of a skipped log message out of the
            // next message.
            final MasterProto.MasterMessage.Builder msgBuilder = MasterProto.MasterMessage.newBuilder();
            ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
            fullRead(sizeBuffer);
            int msgSize = sizeBuffer.getInt();

            // Negative sizes are rejected; a size of zero skips the chunk loop and parses an empty
            // message.
            if (msgSize < 0)
                throw new IOException("Read buffer size is less than zero.");

            final ByteArrayOutputStream msgBytes = new ByteArrayOutputStream(Math.min(msgSize, READ_CHUNK_SIZE));
            int remaining = msgSize;

            while (remaining > 0) {
                // A 150000-byte frame is read as chunks of 65536, 65536 and 18928 bytes. fullRead
                // fills each chunk completely, so its whole capacity is copied and subtracted.
                final ByteBuffer chunk = ByteBuffer.allocate(Math.min(remaining, READ_CHUNK_SIZE));
                fullRead(chunk);
                msgBytes.write(chunk.array(), 0, chunk.capacity());
                remaining -= chunk.capacity();
            }
            msgBuilder.mergeFrom(msgBytes.toByteArray());
            result = msgBuilder.build();

            // Log messages are diverted and the loop reads the next frame; the first message that
            // is not a log message is returned.
            if (result.hasLogMessage()) {
                logAgentMessage(result.getLogMessage());
            } else {
                break;
            }
        }

        return result;

    }
}
