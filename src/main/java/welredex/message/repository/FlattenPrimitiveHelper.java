package welredex.message.repository;

import welredex.message.MessageResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Static helpers for a tagged binary format. Each value is a one-byte tag followed by its data.
 * The tags and layouts written here must match the cases in unflattenObject.
 */
public class FlattenPrimitiveHelper implements MessageResources.Keys
{
    /**
     * Flattens &amp; writes a primitive Java object into a <code>DataOutputStream</code>.
     *
     * @param inObject			 The Java object to write
     * @param inOut			  The output via which to write
     * @exception FlattenPrimitiveException	 Unable to flatten the primitive
     * @exception IOException			 Unable to write to <code>inOut</code>
     */
    protected static void flattenObject(Object inObject, DataOutputStream inOut) throws FlattenPrimitiveException, IOException
    {
        // Each value is written as a one-byte type tag followed by its data.

        // Handle this NULL object.
        if (inObject == null) {
            // Null is the single byte 'N' with no data after it.
            inOut.write('N');
        }

        // Handle Primitive Array
        else {

            Class oc = inObject.getClass();
            if (oc.isArray())
            {
                // NOTE: At the moment, this code assumes all forms of array
                //	     are limited to byte[].

                if (byte.class.isAssignableFrom(oc.getComponentType()))
                {
                    // Layout is '[', then a 4-byte big-endian length, then the bytes. For example,
                    // {1, 2} takes 1 + 4 + 2 = 7 bytes.
                    inOut.write('[');
                    byte[] array = (byte[]) inObject;
                    inOut.writeInt(array.length);
                    inOut.write(array, 0, array.length);
                }
                else
                {
                    throw new FlattenPrimitiveException(DB_OBJ_FLATTEN_PROB.toLocalizable(inObject.toString(), oc.toString()));
                }
            }

            // Handle:  java.lang.Boolean
            else if (inObject instanceof Boolean)
            {
                inOut.write('Z');
                inOut.writeBoolean(((Boolean)inObject).booleanValue());
            }

            // Handle:  java.lang.Byte 
            else if (inObject instanceof Byte)
            {
                inOut.write('B');
                inOut.write(((Byte)inObject).byteValue());
            }

            // Handle:  java.lang.Character
            else if (inObject instanceof Character)
            {
                inOut.write('C');
                inOut.writeChar(((Character)inObject).charValue());
            }

            // Handle:  java.lang.Double
            else if (inObject instanceof Double)
            {
                inOut.write('D');
                inOut.writeDouble(((Double)inObject).doubleValue());
            }

            // Handle:  java.lang.Float
            else if (inObject instanceof Float)
            {
                inOut.write('F');
                inOut.writeFloat(((Float)inObject).floatValue());
            }

            // Handle:  java.lang.Integer
            else if (inObject instanceof Integer)
            {
                inOut.write('I');
                inOut.writeInt(((Integer)inObject).intValue());
            }

            // Handle:  java.lang.Long
            else if (inObject instanceof Long)
            {
                inOut.write('J');
                inOut.writeLong(((Long)inObject).longValue());
            }

            // Handle:  java.lang.Short
            else if (inObject instanceof Short)
            {
                inOut.write('S');
                inOut.writeShort(((Short)inObject).shortValue());
            }

            // Handle:  java.lang.String
            else if (inObject instanceof String)
            {
                // writeUTF writes a 2-byte length and then modified UTF-8. For example, "ab"
                // becomes 'T', 00 02, 'a', 'b', which is 5 bytes. It throws UTFDataFormatException
                // if the encoded string is longer than 65535 bytes.
                inOut.write('T');
                inOut.writeUTF((String)inObject);
            }

            // ** OTHER **
            else
            {
                // Values already written to inOut by earlier calls stay there when this throws.
                throw new FlattenPrimitiveException(DB_OBJ_FLATTEN_PROB.toLocalizable(inObject.toString(), oc.toString()));
            }
        }
    }

    /**
     * Writes a <code>List</code> to a <code>byte[]</code> via a primitive flattener.
     *
     * @param inObjects			 The <code>List</code> of objects to write.
     * @return byte[]			Return value
     * @exception FlattenPrimitiveException	 Unable to flatten the primitive
     * @exception IOException			 Unable to write
     */
    protected static byte[] flattenList(Iterator inObjects) throws FlattenPrimitiveException, IOException
    {
        // An empty iterator gives an empty array.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);

        while (inObjects.hasNext())
        {
            Object obj = inObjects.next();
            flattenObject(obj, dataOut);
        }

        dataOut.flush();
        byteOut.flush();
        return byteOut.toByteArray();
    }

    /**
     * Unflattens &amp; reads a primitive Java object from a <code>DataInputStream</code>.
     *
     * @param inIn			 The input from which to read
     * @return java.lang.Object		Return value
     * @exception FlattenPrimitiveException	 Unable to flatten the primitive
     * @exception IOException			 Unable to read from <code>inIn</code>
     */
    protected static Object unflattenObject(DataInputStream inIn) throws FlattenPrimitiveException, IOException
    {
        Object obj;

        // The tag is read as a signed byte. A byte above 0x7F becomes a char that matches no case
        // and lands in default. An EOFException here, before any tag byte, is how unflattenStream
        // detects the end.
        switch ((char)inIn.readByte())
        {
        case 'Z':
            // The shared Boolean constants are used instead of new instances.
            obj = ((inIn.readBoolean()) ? Boolean.TRUE : Boolean.FALSE);
            break;

        case 'B':
            obj = new Byte(inIn.readByte());
            break;

        case 'C':
            obj = new Character(inIn.readChar());
            break;

        case 'D':
            obj = new Double(inIn.readDouble());
            break;

        case 'F':
            obj = new Float(inIn.readFloat());
            break;

        case 'I':
            obj = new Integer(inIn.readInt());
            break;

        case 'J':
            obj = new Long(inIn.readLong());
            break;

        case 'S':
            obj = new Short(inIn.readShort());
            break;

        case 'T':
            obj = inIn.readUTF();
            break;

        case 'N':
            obj = null;
            break;

        case '[':
            int count = inIn.readInt();
            // A negative length is rejected before allocation, since new byte[count] would throw
            // NegativeArraySizeException. A large positive count is still allocated before
            // readFully can fail.
            if (count < 0)
                throw new FlattenPrimitiveException(MALFORMED_MSG.toLocalizable());
            byte[] b = new byte[count];
            // readFully throws EOFException if fewer than count bytes remain.
            inIn.readFully(b);
            obj = b;
            break;

        // *OTHER* unknown type tag: the stream is malformed
        default:
            throw new FlattenPrimitiveException(MALFORMED_MSG.toLocalizable());
        }

        return obj;
    }

    /**
     * Reads a sequence of primitive Java objects from a <code>DataInputStream</code> until end-of-file.
     * When end-of-file is reached, the return value is an (possibly empty) <code>Vector</code> of the objects read.
     *
     * @param inIn			 The input from which to read
     * @return java.util.Vector		Return value
     * @exception FlattenPrimitiveException	 Unable to flatten the primitive
     * @exception IOException			 Unable to read from <code>inIn</code>
     */
    protected static Vector unflattenStream(DataInputStream inIn) throws FlattenPrimitiveException, IOException
    {
        // Any EOFException ends the loop without error, including one raised partway through a
        // value. A truncated last value is therefore dropped silently.
        Vector list = new Vector();

        while (true)
        {
            try
            {
                Object obj = unflattenObject(inIn);
                list.add(obj);
            }
            catch (java.io.EOFException eofe)
            {
                break;
            }
        }

        return list;
    }
    
    /**
     * The key is written with writeUTF and has no tag byte, so it must be a non-null String. The
     * value follows in the tagged format.
     */
    public static void flattenMapping (Map.Entry e, DataOutputStream dataOut) throws FlattenPrimitiveException, IOException
    {
        //write out the header
		dataOut.writeUTF((String)e.getKey());
        //write out the value
        flattenObject(e.getValue(), dataOut);
    }

    /**
     * Writes an <code>Iterator</code> of <code>Map.Entry</code> to a <code>byte[]</code> via a primitive flattener.
     *
     * @param i			The <code>Iterator</code> of <code>Map.Entry</code>s to write.
     * @return byte[]			Return value
     * @exception FlattenPrimitiveException	 Unable to flatten the primitive
     * @exception IOException			 Unable to write
     */
    protected static byte [] flattenMappings(Iterator i) throws FlattenPrimitiveException, IOException
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        
        while (i.hasNext())
        {
            // Each entry has the same layout as in flattenMapping, and unflattenMappings reads it
            // back.
            Map.Entry e = (Map.Entry)i.next();
            //write out the header
            dataOut.writeUTF((String)e.getKey());
            //write out the value
            flattenObject(e.getValue(), dataOut);
        }
        
        dataOut.flush();
        byteOut.flush();
        
        return byteOut.toByteArray();
    }

    /**
     * Reads key/value pairs of primitive Java objects from a <code>DataInputStream</code> until end-of-file
     * and puts them into the given <code>Map</code>.
     *
     * @param dataIn			 The input from which to read
     * @param returnedMap		 The map receiving the entries read
     * @exception FlattenPrimitiveException	 Unable to unflatten the primitive or to read from <code>dataIn</code>
     */
    public static void unflattenMappings(DataInputStream dataIn, Map returnedMap) throws FlattenPrimitiveException
    {
        try
        {
            boolean cont = true;
            while(cont)
            {
                //read the header
                String keyVal;
                try
                {
                    // An EOFException anywhere while reading a key ends reading normally. This
                    // covers both a clean end and a key cut short.
                    keyVal = dataIn.readUTF();
                }
                catch (java.io.EOFException eofe)
                {
                    //if we throw an EOFEx here, then we're done
                    //we just return
                    cont = false;
                    continue;
                }
                
                // An EOFException inside a value is not caught here. It reaches the outer catch
                // and is reported as an unflatten problem.
                Object objVal = unflattenObject(dataIn);
                // A repeated key replaces the earlier value. An 'N' value puts null, which fails
                // for a Map that rejects null values, such as Hashtable.
                returnedMap.put(keyVal, objVal);
            }
        }
        catch (java.io.IOException ioe)
        {
            //an EOFEx while reading a value, or any other read failure, is reported as a problem
            throw new FlattenPrimitiveException(DB_MSG_UNFLATTEN_PROB.toLocalizable(ioe.getMessage()),ioe);
        }
    }

    /**
     * Reads key/value pairs of primitive Java objects from a <code>byte[]</code> until its end
     * and puts them into the given <code>Map</code>. A null buffer adds nothing.
     *
     * @param iBuffer		      The bytes from which to read
     * @param returnedMap	 The map receiving the entries read
     * @exception FlattenPrimitiveException	 Unable to unflatten the primitive or to read from <code>iBuffer</code>
     */
    public static void unflattenMappings(byte [] iBuffer, Map returnedMap) throws FlattenPrimitiveException
    {
        // An empty buffer also leaves the map unchanged, because the first key read hits EOF.
        if (iBuffer == null)
            return;

        ByteArrayInputStream bais = new ByteArrayInputStream(iBuffer);
        DataInputStream dataIn = new DataInputStream(bais);
        try
        {
            boolean cont = true;
            while(cont)
            {
                //read the header
                String keyVal;
                try
                {
                    keyVal = dataIn.readUTF();
                }
                catch (java.io.EOFException eofe)
                {
                    //if we throw an EOFEx here, then we're done
                    //we just return
                    cont = false;
                    continue;
                }
                
                Object objVal = unflattenObject(dataIn);
                returnedMap.put(keyVal, objVal);
            }
        }
        catch (java.io.IOException ioe)
        {
            //an EOFEx while reading a value, or any other read failure, is reported as a problem
            throw new FlattenPrimitiveException(DB_MSG_UNFLATTEN_PROB.toLocalizable(ioe.getMessage()),ioe);
        }
    }

}
