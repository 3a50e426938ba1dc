// Stand-in for the web servers the program reads from: www.uniprot.org (/uniprot/<accession>.fasta
// and .txt), files.rcsb.org (/download/<code>.pdb) and the update server updates.example
// (/MeroX.version). It answers https://HOST/PATH with the file stubs/HOST/PATH and with 404 for
// anything it does not hold. Leading lines starting with '#' (each data file's note on what it
// stands in for) are not sent. The program's JVM reaches it through stubs/hosts and a trust store
// holding its certificate; stubs/run.sh sets this up.
//
// Usage: java stubs/WebStandIn.java PORT KEYSTORE.p12 PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		char[] password = args[2].toCharArray();
		Path root = Path.of(WebStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		if (!Files.isDirectory(root)) {
			root = root.getParent();
		}
		final Path dataRoot = root.toAbsolutePath().normalize();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> serve(exchange, dataRoot));
		server.start();
		System.out.println("Web stand-in serving " + dataRoot + " on https://127.0.0.1:" + port);
	}

	private static void serve(HttpExchange exchange, Path dataRoot) throws java.io.IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "";
		}
		host = host.split(":")[0].toLowerCase();
		Path file = dataRoot.resolve(host + exchange.getRequestURI().getPath()).normalize();
		byte[] body;
		int status;
		if (!host.isEmpty() && file.startsWith(dataRoot.resolve(host)) && Files.isRegularFile(file)) {
			String text = Files.readString(file, StandardCharsets.UTF_8);
			while (text.startsWith("#")) {
				int end = text.indexOf('\n');
				text = end < 0 ? "" : text.substring(end + 1);
			}
			body = text.getBytes(StandardCharsets.UTF_8);
			status = 200;
		} else {
			body = "Not found\n".getBytes(StandardCharsets.UTF_8);
			status = 404;
		}
		System.out.println(status + " https://" + host + exchange.getRequestURI());
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
