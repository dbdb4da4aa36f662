package welredex.message.msg;

import welredex.message.qa.QABinaryMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * BytesMessageMA
 * <P> This class implements the QABinaryMessage functionality.
 */
public class BytesMessageMA extends MessageMA implements QABinaryMessage {
	/** The byte array that receives written data */
	protected ByteArrayOutputStream baos;

	/** The output stream that writes data to the bytearrayoutputstream */
	protected ObjectOutputStream oos;

	/** The byte array that is provided to the input stream for reading
	 * data during a read if the message is read only */
	protected byte[] inputBytes;

	/** The input stream for the inputBytes array */
	protected ObjectInputStream ois;

	/** The size of the inputBytes array */
	protected int size;

	/** Constructor */
	public BytesMessageMA() {
		super();
		// A size of -1 marks the body as still being written, so getBodyLength measures baos
		// instead of a fixed length.
		size = -1;
		// A new message starts writable and becomes readable only through reset.
		this.setWriteOnly();
	}

	/** readBoolean reads the next boolean from the stream */
	public boolean readBoolean() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			return this.ois.readBoolean();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readByte reads the next signed byte from the stream */
	public byte readByte() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			return this.ois.readByte();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readUnsignedByte reads the next unsigned byte from the stream */
	public int readUnsignedByte() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			// Returns 0 to 255, so a byte written as -1 reads back as 255.
			return this.ois.readUnsignedByte();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readShort reads the next signed short from the stream */
	public short readShort()
		throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			return this.ois.readShort();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readUnsignedShort reads the next unsigned short from the stream */
	public int readUnsignedShort() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			// Returns 0 to 65535, so a short written as -1 reads back as 65535.
			return this.ois.readUnsignedShort();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readChar reads the next char from the stream */
	public char readChar() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			return this.ois.readChar();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readInt reads the next int from the stream */
	public int readInt() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			return this.ois.readInt();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readLong reads the next long from the stream */
	public long readLong() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			return this.ois.readLong();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readFloat reads the next float from the stream */
	public float readFloat() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			return this.ois.readFloat();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readDouble reads the next double from the stream */
	public double readDouble() throws MessageException, MessageNotReadableException, MessageEOFException {
		this.checkIsReadable();
		try {
			return this.ois.readDouble();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** readUTF reads the next UTF string from the stream */
	public String readUTF() throws MessageException, MessageNotReadableException, MessageEOFException{
		this.checkIsReadable();
		try {
			return this.ois.readUTF();
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** reads a byte array from the stream */
	public int readBytes(byte[] value) throws MessageException, MessageNotReadableException {
		this.checkIsReadable();
		try {
			// At the end of the data this returns -1 instead of throwing, and it may return fewer
			// than value.length bytes, so callers must check the count.
			return this.ois.read(value, 0, value.length);
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** reads up to length bytes from the stream into a byte array */
	public int readBytes(byte[] value, int length)
		throws MessageException, MessageNotReadableException, IndexOutOfBoundsException {
		this.checkIsReadable();
		try {
			// A length larger than value.length throws IndexOutOfBoundsException from the stream.
			return this.ois.read(value, 0, length);
		} catch (EOFException ee) {
			throw new MessageEOFException(ee.getMessage());
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a boolean to the stream */
	public void writeBoolean(boolean value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().writeBoolean(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a byte to the stream */
	public void writeByte(byte value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			// The stream keeps only the low 8 bits of the widened int, so the value comes back
			// unchanged through readByte.
			this.getStrm().writeByte(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a short to the stream */
	public void writeShort(short value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().writeShort(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a char to the stream */
	public void writeChar(char value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().writeChar(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes an int to the stream */
	public void writeInt(int value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().writeInt(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a long to the stream */
	public void writeLong(long value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().writeLong(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a float to the stream */
	public void writeFloat(float value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().writeFloat(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a double to the stream */
	public void writeDouble(double value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().writeDouble(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a UTF string to the stream */
	public void writeUTF(String value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			// The string is written as a two-byte length followed by modified UTF-8, so text whose
			// encoding exceeds 65535 bytes fails with an IOException that surfaces as
			// MessageException.
			this.getStrm().writeUTF(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes a byte array to the stream */
	public void writeBytes(byte[] value) throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().write(value);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes part of a byte array to the stream */
	public void writeBytes(byte[] value, int offset, int length)
		throws MessageException, MessageNotWriteableException {
		this.checkIsWriteable();
		try {
			this.getStrm().write(value, offset, length);
		} catch (IOException ioe) {
			throw new MessageException(ioe.getMessage());
		}
	}

	/** writes an java object to the stream */
	public void writeObject(Object value)
		throws MessageException, MessageNotWriteableException, NullPointerException, MessageFormatException {
		// This check runs before any branch, so a read-only message fails whatever the value's
		// type.
		this.checkIsWriteable();
		// No type tag is written, only the value itself, so a reader must call the matching read
		// method in the same order. A null value skips every instanceof test and throws
		// NullPointerException at getClass below.
		if (value instanceof java.lang.Boolean) {
			this.writeBoolean(((java.lang.Boolean) value).booleanValue());
		} else if (value instanceof java.lang.Byte) {
			this.writeByte(((java.lang.Byte) value).byteValue());
		} else if (value instanceof java.lang.Short) {
			this.writeShort(((java.lang.Short) value).shortValue());
		} else if (value instanceof java.lang.Integer) {
			this.writeInt(((java.lang.Integer) value).intValue());
		} else if (value instanceof java.lang.Long) {
			this.writeLong(((java.lang.Long) value).longValue());
		} else if (value instanceof java.lang.Float) {
			this.writeFloat(((java.lang.Float) value).floatValue());
		} else if (value instanceof java.lang.Double) {
			this.writeDouble(((java.lang.Double) value).doubleValue());
		} else if (value instanceof java.lang.String) {
			this.writeUTF(value.toString());
		} else if (
			value.getClass().isArray()
				&& value.getClass().getComponentType().equals(Byte.TYPE)) {
			this.writeBytes((byte[]) value);
		} else {
			throw new MessageFormatException("Cannot write " + value.getClass());
		}
	}

	/** reset puts the strm into read only mode */
	public void reset() throws MessageException {
		try {
			// A second reset only rewinds, replaying the kept inputBytes from the start.
			if (null != this.ois) {
				this.ois.close();
				InputStream is = this.createBytesInputStream(this.inputBytes);
				ois = new ObjectInputStream(is);
			} else {
				// getStrm creates the stream even when nothing was written, so an empty body still
				// carries the header that the ObjectInputStream below expects.
				this.getStrm();
				// Flushing first pushes block data still buffered in oos into baos; without it the
				// snapshot would miss the last writes.
				this.oos.flush();
				this.inputBytes = this.baos.toByteArray();
				// From here size is fixed, so getBodyLength keeps reporting the snapshot length
				// after baos is dropped.
				this.size = inputBytes.length;
				InputStream is = this.createBytesInputStream(this.inputBytes);
				// The reader is built from the snapshot before the writers are closed, and the
				// byte count includes the object stream header.
				ois = new ObjectInputStream(is);
				this.oos.close();
				this.baos.close();
				this.oos = null;
				this.baos = null;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new MessageException(ioe.getMessage());
		}
		// This is reached only when no IOException occurred, so a failed reset leaves the mode
		// unchanged.
		this.setReadOnly();
	}

	/** clearBody clears the body of the message, it does not clear
	 * the returning data from the body that was already read */
	public void clearBody() throws MessageException {
		this.setWriteOnly();
		if (null != this.oos) {
			try {
				this.oos.close();
			} catch (java.io.IOException ioe) {
			}
			this.oos = null;
		}
		if (null != this.ois) {
			try {
				this.ois.close();
			} catch (java.io.IOException ioe) {
			}
			this.ois = null;
		}
		// Back to -1 so the length is measured from new writes; the next reset takes a fresh
		// snapshot and replaces inputBytes.
		this.size = -1;
	}
	/** getBodyLength returns the length of the stream */
	public long getBodyLength() throws MessageException {
		// A message never written to, or cleared, has no oos and reports 0.
		if (size == -1)
		{
			if (null == this.oos)
			    return 0;
			try {
				// As in reset, block data still buffered in oos is pushed into baos first.
				this.oos.flush();
			} catch (IOException ioe) {
				throw new MessageException(ioe.getMessage());
			}
			return this.baos.size();
		} else
			return size;
	}

	/** createBytesInputStream creates an input stream based off a byte array */
	protected InputStream createBytesInputStream(byte[] inputBytes) throws IOException {
		// Whatever this returns must yield exactly the bytes written, header included, because
		// ObjectInputStream reads that header when it is constructed.
		return new ByteArrayInputStream(inputBytes);
	}
	/** getStrm is used to get the output stream by which a message is written, if
	* the stream has not been created, this method creates it and returns it */
	private ObjectOutputStream getStrm() throws MessageException {
		if (null == this.oos) {
			try {
				this.baos = new ByteArrayOutputStream();
				// Constructing the ObjectOutputStream immediately writes its stream header into
				// baos, so baos is never empty once this runs.
				this.oos = new ObjectOutputStream(this.baos);
			} catch (IOException ioe) {
				throw new MessageException(ioe.getMessage());
			}
		}
		return this.oos;
	}
}
