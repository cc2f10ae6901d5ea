/*
 * Stand-in for the app's server, for runs and tests here: it serves a folder's files over HTTP (pages, books,
 * cover images, the update package) and takes the picture upload, a multipart POST to any path ending in
 * /upload_file (the app posts to requesturl + "//upload_file"), saving the file into the folder and
 * answering with its name and size.
 * Run: java stubs/AppServer.java <folder> <port>  (listens on 127.0.0.1)
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public final class AppServer implements Runnable {
	private final ServerSocket socket;
	private final Path folder;

	public static void main(String[] args) throws IOException {
		start(Paths.get(args[0]), Integer.parseInt(args[1]));
	}

	/** Starts serving folder on 127.0.0.1:port (0 picks a free port). */
	public static AppServer start(Path folder, int port) throws IOException {
		AppServer server = new AppServer(folder.toAbsolutePath().normalize(), port);
		new Thread(server).start();
		return server;
	}

	private AppServer(Path folder, int port) throws IOException {
		this.folder = folder;
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				new Thread(() -> handle(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One request a connection. */
	private void handle(Socket client) {
		try (Socket c = client) {
			InputStream in = new BufferedInputStream(c.getInputStream());
			String[] request = readLine(in).split(" ");
			String type = "";
			int length = 0;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				String name = line.substring(0, line.indexOf(':')).trim();
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (name.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(value);
				} else if (name.equalsIgnoreCase("Content-Type")) {
					type = value;
				}
			}
			byte[] body = in.readNBytes(length);
			String path = request[1].split("\\?")[0];
			OutputStream out = c.getOutputStream();
			if (path.endsWith("/upload_file")) {
				upload(out, request[0], type, body);
			} else {
				serve(out, path);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void serve(OutputStream out, String path) throws IOException {
		Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			answer(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = Files.probeContentType(file);
		answer(out, "200 OK", type != null ? type : "application/octet-stream", Files.readAllBytes(file));
	}

	/** Saves the multipart body's file part under its file name. */
	private void upload(OutputStream out, String method, String type, byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int at = type.indexOf("boundary=");
		int name = text.indexOf("filename=\"");
		if (!method.equals("POST") || at < 0 || name < 0) {
			answer(out, "400 Bad Request", "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String fileName = Paths.get(text.substring(name + 10, text.indexOf('"', name + 10))).getFileName().toString();
		int start = text.indexOf("\r\n\r\n", name) + 4;
		int end = text.indexOf("\r\n--" + type.substring(at + 9), start);
		Files.write(folder.resolve(fileName), Arrays.copyOfRange(body, start, end));
		String saved = "{\"name\":\"" + fileName + "\",\"size\":" + (end - start) + "}";
		answer(out, "200 OK", "application/json", saved.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
