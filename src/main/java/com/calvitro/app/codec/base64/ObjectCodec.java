package com.calvitro.app.codec.base64;

import com.calvitro.app.codec.serial.BeanXmlLoader;
import com.calvitro.app.codec.serial.ObjectSerializer;
import com.calvitro.app.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Classe qui permet de décoder/encoder des objets pour voir leur description dans un fichier ou une chaine de caractères.
 */
public class ObjectCodec
{

	/**
	 * Retourne un objet java instancié lu à partir d'un fichier xml encodé en Base64 et XOR
	 * 
	 * @param file
	 * @param packagePrefix
	 * @return objet java instancié avec ses valeurs, null si erreur
	 */
	public Object readObject(File file, String packagePrefix)
	{
		try
		{
			BeanXmlLoader loader = new BeanXmlLoader();
			loader.setPackagePrefix(packagePrefix);
			// A missing or undecodable file gives a null stream here; every exception in this
			// method ends as a null result.
			Object result = loader.load(openDecodedFile(file));
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Lit un objet à partir d'une chaine de caractères encodée en Base64
	 * 
	 * @param base64Value
	 * @param packagePrefix
	 * @return objet java instancié avec ses valeurs, null si erreur
	 */
	public Object readObjectFromBase64(String base64Value, String packagePrefix)
	{
		try
		{
			BeanXmlLoader loader = new BeanXmlLoader();
			loader.setPackagePrefix(packagePrefix);
			Object result = loader.load(decodeBase64ToStream(base64Value));
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Encode un objet en chaine de caractères suivant un protocole de sérialisation d'objet
	 * 
	 * @param object
	 * @return objet java sérialisé, chaine vide si erreur
	 */
	public String encodeToBase64(Object object)
	{
		try
		{
			ObjectSerializer writer = new ObjectSerializer();
			String xmlContent = writer.serialize(object);
			// getBytes uses the platform default charset, so the encoded bytes depend on the
			// machine running this.
			byte[] data = xmlContent.getBytes();
			// Readers undo this by Base64-decoding first and then calling xorBytes, so the two
			// steps must stay in this order on both sides.
			data = TextUtils.xorBytes(data, data.length);
			BASE64Encoder encoder = new BASE64Encoder();
			// encodeBuffer splits the output into lines of 76 characters (57 input bytes each),
			// each ending with a line break; decodeBuffer accepts that layout.
			return encoder.encodeBuffer(data);
		}
		catch (Exception ioe)
		{
			// An empty string is the only failure signal for callers.
			return "";
		}
	}

	/**
	 * Ecrit dans un flux de données l'objet passé converti en Base64
	 * 
	 * @param object
	 * @param output
	 * @return true si objet converti, false si erreur
	 */
	public boolean encodeToStream(Object object, OutputStream output)
	{
		try
		{
			ObjectSerializer writer = new ObjectSerializer();
			String xmlContent = writer.serialize(object);
			byte[] data = xmlContent.getBytes();
			data = TextUtils.xorBytes(data, data.length);
			BASE64Encoder encoder = new BASE64Encoder();
			// output is not closed here; the caller keeps ownership of it.
			encoder.encode(data, output);
			return true;
		}
		catch (Exception ioe)
		{
			return false;
		}
	}

	/**
	 * Lit un objet à partir d'un flux de données encodées en Base64
	 * 
	 * @param input
	 * @param packagePrefix
	 * @return objet java instancié avec ses valeurs, null si erreur
	 */
	public Object readObjectFromStream(InputStream input, String packagePrefix)
	{
		try
		{
			BeanXmlLoader loader = new BeanXmlLoader();
			loader.setPackagePrefix(packagePrefix);
			// decodeBase64Stream reads input to the end and closes it.
			Object result = loader.load(decodeBase64Stream(input));
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Retourne un objet java instancié lu à partir d'un flux de données xml non encodé
	 * 
	 * @param input
	 * @param packagePrefix
	 * @return objet java instancié avec ses valeurs, null si erreur
	 */
	public Object readObjectDirect(InputStream input, String packagePrefix)
	{
		try
		{
			BeanXmlLoader loader = new BeanXmlLoader();
			loader.setPackagePrefix(packagePrefix);
			// No Base64 or xorBytes step here: input must already be plain XML, and this method
			// does not close it.
			Object result = loader.load(input);
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** décode une chaine de caractères en Base64 vers un flux de données brut décrypté
	 * 
	 * @param value chaine en base 64
	 * @return inputstream, null si erreur */
	private InputStream decodeBase64ToStream(String value)
	{
		try
		{
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] in = decoder.decodeBuffer(value);
			//byte[] in still encrypted
			in = TextUtils.xorBytes(in, in.length);
			//byte[] in is now decrypted and un base64ed
			return new ByteArrayInputStream(in);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** lit un flux de données de Base64 vers un flux de données brut décrypté
	 * 
	 * @param input flux des données en Base64, fermé après lecture
	 * @return flux des données décodées, null si erreur */
	private InputStream decodeBase64Stream(InputStream input)
	{
		try
		{
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] in = decoder.decodeBuffer(input);
			//byte[] in still encrypted
			input.close();
			ByteArrayInputStream res = new ByteArrayInputStream(TextUtils.xorBytes(in, in.length));
			return res;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** ouvre un fichier et le transforme en flux pour la lecture, décodé en base 64
	 * 
	 * @param file fichier à ouvrir
	 * @return flux des données xml lues, null si erreur */
	private InputStream openDecodedFile(File file)
	{
		try
		{
			FileInputStream input = new FileInputStream(file);
			return decodeBase64Stream(input);
		}
		catch (Exception e)
		{
			return null;
		}
	}

}
