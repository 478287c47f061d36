package com.calvitro.testsupport;

import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.engine.control.autoclass.CommandMessageTypeImpl;
import com.calvitro.engine.control.autoclass.CommandParamsTypeImpl;
import com.calvitro.engine.control.autoclass.MaxTrsCommandImpl;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * What the designer and the viewer post: the Base64 command header, then one file block.
 */
public class ViewerPost {

	public static ByteArrayOutputStream command(String command, String fileKey, String fileText) throws Exception {
		MaxTrsCommandImpl header = new MaxTrsCommandImpl();
		header.setCommand(command);
		// The header carries empty params and message objects rather than none.
		header.setCommandParams(new CommandParamsTypeImpl());
		header.setCommandMessage(new CommandMessageTypeImpl());
		ByteArrayOutputStream posted = new ByteArrayOutputStream();
		if (!new Base64ObjectCodec().writeObject(header, posted))
			throw new Exception("command header not written");
		// The block is "@[<Data=key>$Base64 text]@". The text is encoded in the platform charset.
		posted.write(("@[<Data=" + fileKey + ">$" + Base64.getEncoder().encodeToString(fileText.getBytes()) + "]@").getBytes());
		return posted;
	}
}
