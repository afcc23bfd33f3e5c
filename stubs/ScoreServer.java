/*
 * A stand-in for the online score server, for trying and testing the game on this machine.
 * It speaks RemoteSync's wire format, keeps the players and their best scores in memory only
 * and computes every ranking from what was submitted.
 *
 * Run: java stubs/ScoreServer.java [port]   (port 8765 by default, bound to localhost)
 * adc.raw's server URL then points at http://localhost:8765/ (any path will do).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class ScoreServer {

	static final int MODES = 6;

	static class User {
		String id;
		String name;
		int[] best = new int[MODES];
		// The best of each mode sent with the day stamp in day
		int[] dayBest = new int[MODES];
		byte[] trophies;
		int day;
	}

	// A record: id, and either raw bytes or (id & 0x8000) child records
	static class Node {
		int id;
		byte[] data;
		List<Node> children;
	}

	// In registration order, which also breaks ties in the rankings
	static Map<String, User> users = new LinkedHashMap<>();
	static long nextId = System.currentTimeMillis();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// No executor is set, so requests are handled one at a time and need no locking.
		server.createContext("/", ScoreServer::serve);
		server.start();
		System.out.println("Score server on http://localhost:" + port + "/");
	}

	static void serve(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("X-R-type");
		String uid = ex.getRequestHeaders().getFirst("X-User-uid");
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int status;
		try {
			byte[] request = ex.getRequestBody().readAllBytes();
			if (!"POST".equals(ex.getRequestMethod())) {
				throw new IOException("not a POST");
			}
			status = handle(type, uid, readEnvelope(request), new DataOutputStream(reply));
		} catch (Exception e) {
			System.out.println("  " + e);
			status = 400;
			reply.reset();
		}
		// Errors go out without a body; the client then fails on its first read.
		byte[] body = reply.size() > 0 ? envelope(reply.toByteArray()) : new byte[0];
		System.out.println(type + " uid=" + uid + " -> " + status);
		ex.getResponseHeaders().set("X-Status", Integer.toString(status));
		// -1 sends Content-Length: 0, which the client takes as success without parsing.
		ex.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static int handle(String type, String uid, List<Node> req, DataOutputStream out) throws IOException {
		if ("register".equals(type)) {
			User u = new User();
			u.id = Long.toString(nextId++);
			u.name = readUTF(req, 12).trim();
			users.put(u.id, u);
			putUTF(out, 13, u.id);
			putUTF(out, 14, u.name);
			return 200;
		}
		User u = uid == null ? null : users.get(uid);
		if (u == null) {
			// A player this server does not hold (e.g. registered before a restart): 402, which
			// the client answers with its text asking for a player name.
			return 402;
		}
		if ("login".equals(type)) {
			readUTF(req, 13);
			putByte(out, 15, 1);
			return 200;
		}
		if ("change_name".equals(type)) {
			u.name = readUTF(req, 12).trim();
			putByte(out, 15, 1);
			putUTF(out, 14, u.name);
			return 200;
		}
		if ("send_results".equals(type)) {
			for (Node e : find(req, 36864).children) {
				// The day stamp comes in element 0, before any score: another day starts its bests anew.
				if (find(e.children, 19) != null && read(e.children, 19).readInt() != u.day) {
					u.day = read(e.children, 19).readInt();
					u.dayBest = new int[MODES];
				}
				int mode = read(e.children, 22).readByte();
				int score = read(e.children, 18).readInt();
				if (score > u.best[mode]) {
					u.best[mode] = score;
				}
				if (score > u.dayBest[mode]) {
					u.dayBest[mode] = score;
				}
			}
			if (find(req, 24) != null) {
				u.trophies = find(req, 24).data;
			}
			// An empty reply: only X-Status is read
			return 200;
		}
		if ("get_stats".equals(type)) {
			int mode = read(req, 22).readUnsignedByte();
			int max = read(req, 21).readUnsignedByte();
			boolean personal = read(req, 28).readByte() == 1;
			boolean today = read(req, 20).readByte() == 1;
			List<User> ranked = new ArrayList<>();
			for (User r : users.values()) {
				if (score(r, u, mode, today) > 0) {
					ranked.add(r);
				}
			}
			ranked.sort((a, b) -> Integer.compare(score(b, u, mode, today), score(a, u, mode, today)));
			// The client numbers the rows from 1, so both lists start at the top. The personal one
			// ends at the player's own row (none without a score of the player's own in this mode).
			int end = personal ? ranked.indexOf(u) + 1 : ranked.size();
			List<User> rows = ranked.subList(0, Math.min(max, end));
			putInt(out, 26, rows.size());
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			for (User r : rows) {
				ByteArrayOutputStream row = new ByteArrayOutputStream();
				DataOutputStream w = new DataOutputStream(row);
				putUTF(w, 12, r.name);
				putInt(w, 18, score(r, u, mode, today));
				// The highlight field is optional: only the asking player's row carries it.
				if (r == u) {
					putByte(w, 25, 1);
				}
				put(new DataOutputStream(list), 36865, row.toByteArray());
			}
			put(out, 36864, list.toByteArray());
			// The player's own best in this mode; the client requires it but does not use it.
			putInt(out, 18, score(u, u, mode, today));
			return 200;
		}
		throw new IOException("unknown request type " + type);
	}

	// What a player ranks with: the best score, or in variant 1 of the lists (20 = 1, "today") the
	// best sent with the day stamp the requesting player sent last (the client sends its results
	// just before it asks for a list).
	static int score(User r, User u, int mode, boolean today) {
		if (!today) {
			return r.best[mode];
		}
		return r.day == u.day ? r.dayBest[mode] : 0;
	}

	// Envelope: seed, two key ints, length, body, CRC-32 of the body. The client sends seed 0,
	// which leaves the body unmasked; so does this server.
	static List<Node> readEnvelope(byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		int seed = in.readInt();
		in.readInt();
		in.readInt();
		int length = in.readInt();
		if (seed != 0 || length < 0 || length > 2097152) {
			throw new IOException("bad envelope");
		}
		byte[] body = new byte[length];
		in.readFully(body);
		if (in.readInt() != crc(body)) {
			throw new IOException("bad CRC");
		}
		return readNodes(new DataInputStream(new ByteArrayInputStream(body)), length);
	}

	static byte[] envelope(byte[] body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeInt(125);
		// Must be non-zero: the client divides by it even with seed 0
		out.writeInt(2796203);
		out.writeInt(body.length);
		out.write(body);
		out.writeInt(crc(body));
		return bytes.toByteArray();
	}

	static int crc(byte[] data) {
		CRC32 c = new CRC32();
		c.update(data);
		return (int)c.getValue();
	}

	static List<Node> readNodes(DataInputStream in, int remaining) throws IOException {
		List<Node> list = new ArrayList<>();
		while (remaining > 0) {
			Node n = new Node();
			n.id = in.readUnsignedShort();
			int length = in.readUnsignedShort();
			remaining -= 4 + length;
			if ((n.id & 0x8000) != 0) {
				n.children = readNodes(in, length);
			} else {
				n.data = new byte[length];
				in.readFully(n.data);
			}
			list.add(n);
		}
		return list;
	}

	static Node find(List<Node> list, int id) {
		for (Node n : list) {
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}

	static DataInputStream read(List<Node> list, int id) throws IOException {
		Node n = find(list, id);
		if (n == null || n.data == null) {
			throw new IOException("missing record " + id);
		}
		return new DataInputStream(new ByteArrayInputStream(n.data));
	}

	static String readUTF(List<Node> list, int id) throws IOException {
		return read(list, id).readUTF();
	}

	static void put(DataOutputStream out, int id, byte[] data) throws IOException {
		out.writeShort(id);
		out.writeShort(data.length);
		out.write(data);
	}

	static void putUTF(DataOutputStream out, int id, String value) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(value);
		put(out, id, b.toByteArray());
	}

	static void putInt(DataOutputStream out, int id, int value) throws IOException {
		put(out, id, new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value});
	}

	static void putByte(DataOutputStream out, int id, int value) throws IOException {
		put(out, id, new byte[] {(byte)value});
	}
}
