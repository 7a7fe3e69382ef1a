// Stand-in for the receipt server (http://receipt.example/app/receipt_verify.php), the maker's
// purchase check, which is not rebuilt here. It holds no key and verifies nothing: every receipt
// is answered -1 (the signature is not verified), so a purchase is never confirmed.
// Start: java stubs/ReceiptServer.java <port>, then point the JVM's http proxy settings at it.
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ReceiptServer {

	public static void main(String[] args) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/app/receipt_verify.php", exchange -> {
			byte[] body = "-1".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
