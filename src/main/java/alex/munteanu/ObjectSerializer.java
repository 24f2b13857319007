/*
 * Turns a Serializable into two lowercase hex digits per byte of its Java serialization, and back
 * again. Because the two methods are inverses, a list written with serialize reads back equal
 * through deserialize.
 */
package alex.munteanu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores an object in SharedPreferences: Java serialization written as a string of hex digits.
 */
public class ObjectSerializer
{
	public static String serialize(Serializable obj) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		StringBuilder str = new StringBuilder();
		for (byte b : bytes.toByteArray())
		{
			// High nibble, then low nibble. Masking with 0xF drops the sign bits, so byte -1
			// becomes ff.
			str.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return str.toString();
	}

	/**
	 * A null or empty string gives null; a string that is not a serialized object throws
	 * IOException.
	 */
	public static Object deserialize(String str) throws IOException, ClassNotFoundException
	{
		if (str == null || str.length() == 0)
			return null;
		// Two characters make one byte.
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// Each pair is rebuilt as the high digit shifted left four plus the low digit; for
			// example, a and c give 10 * 16 + 12 = 172, cast to byte -84.
			bytes[i] = (byte) ((Character.digit(str.charAt(2 * i), 16) << 4) + Character.digit(str.charAt(2 * i + 1), 16));
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try
		{
			return in.readObject();
		}
		finally
		{
			// The stream is closed whether readObject returns or throws.
			in.close();
		}
	}
}
