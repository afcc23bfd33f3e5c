/*
 * Exchanges data with a remote server as a tree of id-tagged records kept in the shared static
 * tree. beginRequest makes an empty root, and openWriter appends leaf entries whose bytes are
 * collected later. The first read on a tree with no answer yet (findChild, usually through
 * openReader) calls sendRequest, which serializes the tree, posts it and replaces the root's
 * children with the parsed response. endRequest posts the request if no read did, then drops the
 * tree, so request methods must not overlap. load parses a bundled resource in the response format
 * to get the server URL and app id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RemoteSync {
	
	// Tree nodes are Object[4]: {int[]{id, cursor}, byte[] data, ByteArrayOutputStream out, Vector children}
	private static Object tree;
	/**
	 * Sent as the X-App-id header; load reads it from entry 1 of the resource.
	 */
	private static String appId;
	public static String serverUrl;
	// The score URL app property, which AppConfig sets after load.
	public static String scoreUrl;
	/**
	 * True once the current tree holds a parsed response; while it is false, any findChild posts
	 * the request first.
	 */
	private static boolean ready;
	private static String requestType;
	public static int status;
	public static String statusMessage;
	private static String errorLog;
	private static String detail = "";
	private static boolean loaded;
	public static String userId = null;
	public static String newName = null;

	public static String userName = "";
	public static int[] crcTable;
	
	/**
	 * Table-driven reflected checksum. The seed is inverted on entry and the result on exit, so
	 * passing an earlier result as the seed continues one checksum across several buffers, as
	 * writeRequest does chunk by chunk. crcTable must be built before the first call.
	 */
	private static int crc32(byte[] data, int seed) {
		int crc = ~seed;
		int index = -1;
		int count = data.length;
		while (++index < count) {
			crc = crcTable[(crc ^ data[index]) & 255] ^ (crc >>> 8);
		}
		return ~crc;
	}
	
	public static boolean load() {
		try {
			// Builds the table before parseResponse needs it for its checksum.
			initCrcTable();
			DataInputStream r = AppConfig.openResource("adc.raw");
			beginRequest(null);
			// Set before parsing so the reads below use the parsed resource instead of posting a
			// request; entry 0 holds the server URL.
			ready = true;
			if (parseResponse(r)) {
				serverUrl = openReader(tree, 0).readUTF();
				appId = openReader(tree, 1).readUTF();
				loaded = true;
			}
		} catch (Exception e) {
			// Any failure leaves no server URL, and load then returns false.
			serverUrl = null;
			appId = "<null>";
		}
		// Once ready has been set this only clears the tree, because the short-circuit in
		// endRequest skips the send.
		endRequest();
		return loaded;
	}
	
	/**
	 * Each of the 256 slots starts as its index and is shifted right eight times, XORing in the
	 * constant whenever the bit shifted out is 1.
	 */
	public static void initCrcTable() {
		crcTable = new int[256];
		int n = 256;
		while (--n >= 0) {
			int c = n;
			int k = 8;
			while (--k >= 0) {
				c = c >>> 1 ^ ((c & 1) != 0 ? -306674912 : 0);
			}
			crcTable[n] = c;
		}
	}
	
	private static void beginRequest(String type) {
		requestType = type;
		ready = false;
		// The root uses id -3, so openWriter on the root looks for element nodes with id -2.
		tree = newNode(null, -3);
	}
	
	private static boolean endRequest() {
		// The request is posted here only when no read has already posted it, as in sendResults,
		// which only writes.
		boolean r = ready || sendRequest();
		ready = false;
		tree = null;
		return r;
	}
	
	private static int getId(final Object node) {
		return ((int[])((Object[])node)[0])[0];
	}
	
	private static DataInputStream openReader(final Object node, int id) {
		Object child = findChild(node, id, true);
		byte[] data = (byte[])((Object[])child)[1];
		return new DataInputStream(new ByteArrayInputStream(data));
	}
	
	// id -1 matches any child, -2 the id of the child last found; strict restarts the search at the first child
	private static Object findChild(Object node, int id, final boolean strict) {
		// This is why the first openReader in each request method is the step that contacts the
		// server.
		if (!ready) {
			sendRequest();
		}
		int[] header = ((int[])((Object[])node)[0]);
		Vector children = (Vector)((Object[])node)[3];
		int count = children.size();
		if (count > 0) {
			// header[1] is a per-node cursor. A non-strict search continues after the last match only
			// when that match still has the requested id.
			int index = header[1];
			int lastId = getId(children.elementAt(index));
			if (id == -2) {
				id = lastId;
			}
			// Example: the cursor is 0 and child 0 has id 36865. A non-strict search for -2
			// becomes 36865, starts after index 0 and returns the next child with that id. A
			// strict search, or a different id, starts again from index 0.
			if (strict || index >= count || (id != lastId)) {
				index = -1;
			}
			while (++index < count) {
				Object child = children.elementAt(index);
				if (id == -1 || getId(child) == id) {
					header[1] = index;
					return child;
				}
			}
		}
		return null;
	}
	
	// Wraps a bare entry in an element node when it does not carry the element id
	private static Object ensureChild(Object n, final int id) {
		// For listId 36864 the element id is 36865. A bare entry with any other id is put inside a
		// new 36865 node, so callers can read its fields the same way for both layouts.
		int elementId = id + 1;
		if (n != null && getId(n) != elementId) {
			Vector children = new Vector();
			children.addElement(n);
			n = newNode(null, elementId);
			((Object[])n)[3] = children;
		}
		return n;
	}
	
	/**
	 * If the node's last child is an element node (id one above the node's), the entry goes inside
	 * it; sendResults fills each element this way. The entry holds only a buffer, and
	 * serializeNode takes its bytes later.
	 */
	private static DataOutputStream openWriter(final Object node, int id) {
		Vector children = (Vector)((Object[])node)[3];
		int nodeId = getId(node);
		if (children.size() > 0) {
			Object outer = children.lastElement();
			if (getId(outer) == nodeId + 1) {
				children = (Vector)((Object[])outer)[3];
			}
		}
		Object[] child = new Object[4];
		int[] header = new int[2];
		child[0] = header;
		header[0] = id;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		child[2] = buffer;
		children.addElement(child);
		return new DataOutputStream(buffer);
	}
	
	/**
	 * Containers get an empty child Vector but no byte buffer. serializeNode tells them apart by
	 * that Vector.
	 */
	private static Object newNode(final Object parent, final int id) {
		Object[] child = new Object[4];
		int[] header = new int[2];
		child[0] = header;
		header[0] = id;
		child[3] = new Vector();
		if (parent != null) {
			((Vector)((Object[])parent)[3]).addElement(child);
		}
		return child;
	}
	
	/**
	 * Returns true only if a 200 response was empty or parsed and its checksum matched. Every
	 * other path sets status to 400 and leaves ready false.
	 */
	private static boolean sendRequest() {
		DataInputStream reader = null;
		DataOutputStream writer = null;
		ready = false;
		HttpConnection conn = null;
		try {
			conn = (HttpConnection)Connector.open(serverUrl);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("X-Ver", AppConfig.appVersion);
			conn.setRequestProperty("X-App-id", appId);
			if (userId != null) {
				conn.setRequestProperty("X-User-uid", userId);
			}
			conn.setRequestProperty("X-R-type", requestType);
			if (!AppConfig.vendor.equals(new String(""))) {
				conn.setRequestProperty("X-Vendor", AppConfig.vendor);
			}
			writer = conn.openDataOutputStream();
			writeRequest(writer);
			writer.close();
			writer = null;
			if (conn.getResponseCode() == 200) {
				reader = conn.openDataInputStream();
				// An empty body counts as success and leaves the tree's request entries in place.
				ready = conn.getLength() == 0 || parseResponse(reader);
				// The application status comes from the X-Status header, with 400 when the header
				// is absent.
				status = conn.getHeaderFieldInt("X-Status", 400);
				statusMessage = new StringBuffer().append("Status = ").append(status).toString();
			} else {
				status = 400;
				statusMessage = "ERROR: HTTP_BAD_REQUEST";
				errorLog = new StringBuffer().append(errorLog).append("BR!!!").toString();
			}
		} catch (Exception e) {
			status = 400;
			statusMessage = new StringBuffer().append(errorLog).append(", ").append(detail).append(", ERROR: HTTP_BAD_REQUEST ").append(e).toString();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		return ready;
	}
	
	/**
	 * Reads a frame: seed, masked multiplier, masked modulus, body length, body bytes and a
	 * checksum. The body is unmasked and checked, then parsed into the root's children. The stream
	 * is closed whether or not this succeeds.
	 */
	private static boolean parseResponse(DataInputStream reader) throws IOException {
		try {
			int seed = reader.readInt();
			int mix = seed * -seed;
			int multiplier = reader.readInt() ^ mix;
			int key = mix * -mix;
			int modulus = reader.readInt() ^ key;
			int length = reader.readInt();
			// Bodies above 2 MiB or with a negative length are rejected before allocation.
			if (length < 0 || length > 2097152) {
				throw new IOException();
			}
			final byte[] buffer = new byte[length];
			reader.readFully(buffer);
			// Walks the body from its last byte to its first, advancing key by
			// multiply-then-modulo each step and XORing its low byte in.
			while (--length >= 0) {
				key = key * multiplier % modulus;
				buffer[length] ^= (byte)key;
			}
			// On a checksum mismatch the root keeps its previous children.
			if (reader.readInt() != crc32(buffer, 0)) {
				return false;
			}
			final DataInputStream body = new DataInputStream(new ByteArrayInputStream(buffer));
			final Vector vector = new Vector();
			((Object[])tree)[3] = vector;
			readNodes(body, vector, buffer.length);
			return true;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	/**
	 * Each record is a 2-byte id and a 2-byte length followed by length bytes; remaining counts
	 * down until the given byte span is used up.
	 */
	private static void readNodes(final DataInputStream reader, final Vector output, int remaining) throws IOException {
		while (remaining > 0) {
			final Object[] node = new Object[4];
			final int[] array = new int[2];
			node[0] = array;
			final int id = reader.readUnsignedShort();
			array[0] = id;
			final int length = reader.readUnsignedShort();
			remaining -= 4 + length;
			// Ids with the 0x8000 bit set hold nested records, parsed recursively within their
			// length; other ids hold raw data.
			if ((id & 0x8000) != 0x0) {
				final Vector child = new Vector();
				readNodes(reader, child, length);
				node[3] = child;
			}
			else {
				final byte[] data = new byte[length];
				reader.readFully(data);
				node[1] = data;
			}
			output.addElement(node);
		}
	}
	
	/**
	 * Writes the same frame that parseResponse reads. With the seed written as 0, both keys work
	 * out to 0, so the body bytes go out unmasked.
	 */
	private static void writeRequest(final DataOutputStream writer) throws IOException {
		final Vector chunks = new Vector();
		// the root's own header is not sent
		int length = serializeNode((Object[])tree, chunks) - 4;
		if (AppConfig.debugMode) {
			detail = new StringBuffer().append(detail).append(",cs=").append(length).toString();
		}
		// The last chunk is the root's own header, added last by serializeNode.
		chunks.removeElementAt(chunks.size() - 1);
		try {
			writer.writeInt(0);
			writer.writeInt(125);
			writer.writeInt(2796203);
			int crc = 0;
			int i = chunks.size();
			// Walking the list backwards follows send order, so the checksum covers the body
			// exactly as it is written.
			while (--i >= 0) {
				crc = crc32((byte[])chunks.elementAt(i), crc);
			}
			// a zero seed gives a zero key, so the bytes stay as they are
			int index = -1;
			for (int count = chunks.size(); ++index < count;) {
				final byte[] bytes = (byte[])chunks.elementAt(index);
				for (int k = bytes.length; --k >= 0;) {
					bytes[k] = bytes[k];
				}
			}
			writer.writeInt(length);
			// chunks were collected children first, headers last
			i = chunks.size();
			while (--i >= 0) {
				final byte[] array = (byte[])chunks.elementAt(i);
				writer.write(array);
			}
			writer.writeInt(crc);
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException ex) {}
			}
		}
	}
	
	/**
	 * Appends a node's chunks in reverse: children from last to first, each with its data or
	 * sub-chunks before its header, then the node's own header. Reversing the list gives
	 * header-first, children in order. Returns the bytes written including the 4-byte header.
	 */
	private static int serializeNode(final Object[] node, final Vector output) {
		int total = 0;
		final Vector children = (Vector)node[3];
		if (children != null) {
			final int startSize = output.size();
			int i = children.size();
			int groupType = -1;
			// element nodes holding one entry of the same id each are written without their wrapper
			while (--i >= 0) {
				final Object[] child = (Object[])children.elementAt(i);
				if (getId(child) != ((int[])node[0])[0] + 1) {
					break;
				}
				final Vector grandchildren = (Vector)child[3];
				if (grandchildren == null || grandchildren.size() != 1) {
					break;
				}
				final Object[] entry = (Object[])grandchildren.elementAt(0);
				if (groupType == -1) {
					groupType = getId(entry);
				}
				else if (groupType != getId(entry)) {
					break;
				}
				total += serializeNode(entry, output);
			}
			// A child broke the flattening rule, so the partial output is discarded and every
			// child is written in full, wrappers included.
			if (i >= 0) {
				output.setSize(startSize);
				total = 0;
				int j = children.size();
				while (--j >= 0) {
					total += serializeNode((Object[])children.elementAt(j), output);
				}
			}
		}
		else {
			final byte[] data = ((ByteArrayOutputStream)node[2]).toByteArray();
			output.addElement(data);
			total = data.length;
		}
		// Only the low 16 bits of the id and length are written, matching readUnsignedShort when
		// records are read.
		final int id = ((int[])node[0])[0];
		final byte[] header = new byte[4];
		header[0] = (byte)(id >> 8);
		header[1] = (byte)id;
		header[2] = (byte)(total >> 8);
		header[3] = (byte)total;
		output.addElement(header);
		return total + 4;
	}
	
	/**
	 * The id is stored first so sendRequest sends it as X-User-uid. Reading entry 15 posts the
	 * request, and any non-200 status sets errorFlag.
	 */
	public static int login(final String id) {
		userId = id;
		try {
			beginRequest("login");
			openWriter(tree, 13).writeUTF(id);
			openReader(tree, 15).readByte();
			endRequest();
		}
		catch (Exception ex) {
			AppConfig.errorFlag = 1;
		}
		if (status != 200) {
			AppConfig.errorFlag = 1;
		}
		return status;
	}
	
	/**
	 * userId is cleared so no X-User-uid header is sent. Missing platform properties are sent as
	 * "<null>". Reading entry 13 posts the request and yields the new user id.
	 */
	public static String register(final String playerName) {
		try {
			userId = null;
			beginRequest("register");
			openWriter(tree, 12).writeUTF(playerName);
			openWriter(tree, 0).writeUTF(appId);
			openWriter(tree, 1).writeUTF(AppConfig.appVersion);
			openWriter(tree, 2).writeUTF("SPL");
			openWriter(tree, 3).writeUTF("seW910");
			openWriter(tree, 4).writeUTF("NBNE");
			String value = System.getProperty("microedition.platform");
			if (value == null) {
				value = "<null>";
			}
			openWriter(tree, 5).writeUTF(value);
			value = System.getProperty("microedition.profiles");
			if (value == null) {
				value = "<null>";
			}
			openWriter(tree, 6).writeUTF(value);
			value = System.getProperty("microedition.configuration");
			if (value == null) {
				value = "<null>";
			}
			openWriter(tree, 7).writeUTF(value);
			value = System.getProperty("microedition.locale");
			if (value == null) {
				value = "<null>";
			}
			openWriter(tree, 8).writeUTF(value);
			openWriter(tree, 9).writeUTF(appId);
			openWriter(tree, 11).writeUTF("int");
			userId = openReader(tree, 13).readUTF();
			userName = openReader(tree, 14).readUTF();
			endRequest();
		}
		catch (Exception ex) {
			AppConfig.errorFlag = 1;
		}
		return userId;
	}
	
	public static void sendResults() {
		try {
			beginRequest("send_results");
			// The list id has the 0x8000 bit that readNodes treats as marking nested records.
			Object arr = newNode(tree, 36864);
			int i = -1;
			while (++i < 6) {
				byte t = (byte)i;
				// Each element is added before its entries, so the openWriter calls below land
				// inside it. With two or three entries per element, serializeNode writes the
				// wrappers.
				newNode(arr, getId(arr) + 1);
				int[] header = (int[])((Object[])arr)[0];
				header[1]++;
				openWriter(arr, 22).writeByte(t);
				openWriter(arr, 18).writeInt(AppConfig.counters[i]);
				if (i == 0) {
					openWriter(arr, 19).writeInt((int)AppConfig.todaySeconds);
				}
			}
			openWriter(tree, 24).write(new byte[] {AppConfig.trophies[0], AppConfig.trophies[1], AppConfig.trophies[2], AppConfig.trophies[3], AppConfig.trophies[4], AppConfig.trophies[5], AppConfig.trophies[6], AppConfig.trophies[7], AppConfig.trophies[8], AppConfig.trophies[9], AppConfig.trophies[10], AppConfig.trophies[11]}, 0, 12);
			endRequest();
		}
		catch (Exception ex) {
			AppConfig.errorFlag = 1;
		}
	}
	
	public static void changeName() {
		try {
			beginRequest("change_name");
			openWriter(tree, 12).writeUTF(newName);
			openReader(tree, 15).readByte();
			userName = openReader(tree, 14).readUTF();
			endRequest();
		}
		catch (Exception e) {
			AppConfig.errorFlag = 1;
		}
	}
	
	/**
	 * Writes the query entries, and reading entry 26 posts the request. ownEntry stays 268435455
	 * unless some list entry carries flag 25 equal to 1.
	 */
	public static int getStats(final int type, final int count, final boolean personalOnly) {
		try {
			beginRequest("get_stats");
			openWriter(tree, 22).writeByte(type);
			openWriter(tree, 21).writeByte(50);
			openWriter(tree, 20).writeByte(count);
			openWriter(tree, 28).writeByte(personalOnly ? 1 : 0);
			AppConfig.scoreCount = 0;
			AppConfig.scoreCount = openReader(tree, 26).readInt();
			AppConfig.ownEntry = 268435455;
			Object list = findChild(tree, 36864, true);
			int i = 0;
			Object next = list;
			int listId;
			if (list != null) {
				listId = getId(next);
				next = findChild(next, -1, true);
			} else {
				listId = 0;
			}
			// With no 36864 list, next is null and no rows are read. Otherwise each list child is
			// read as one row, wrapped by ensureChild when needed.
			for (Object child = ensureChild(next, listId); child != null; child = ensureChild(next, listId)) {
				AppConfig.playerNames[i] = openReader(child, 12).readUTF();
				AppConfig.playerScores[i] = openReader(child, 18).readInt();
				if (findChild(child, 25, true) != null) {
					AppConfig.ownEntry = ((openReader(child, 25).readByte() == 1) ? i : AppConfig.ownEntry);
				}
				++i;
				next = list;
				if (list != null) {
					listId = getId(next);
					// -2 with a non-strict search returns the next sibling with the same id as the
					// last match, or null after the last one, which ends the loop.
					next = findChild(next, -2, false);
				} else {
					listId = 0;
				}
			}
			openReader(tree, 18).readInt();
		}
		catch (Exception e) {
			AppConfig.errorFlag = 1;
		}
		return status;
	}
}
