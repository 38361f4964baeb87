/*
 * Router stand-in: a plain UPnP Internet Gateway Device for the private network of
 * stubs/lan/bin/java, run on 10.77.0.1. It answers SSDP searches for the gateway, serves its device
 * description and answers the WANIPConnection:1 SOAP actions GetStatusInfo, GetExternalIPAddress,
 * GetSpecificPortMappingEntry, AddPortMapping and DeletePortMapping on an in-memory table, printing
 * each change of the table. Usage: java Router.java <address> <wan address>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Router {
	static final String WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1";
	static final int HTTP_PORT = 5000;
	/**
	 * Keys are externalPort/protocol and values are "internalPort client description".
	 * NewRemoteHost, NewEnabled and NewLeaseDuration of a request are dropped, and the entry
	 * getter always answers enabled 1 and lease 0.
	 */
	static final Map<String, String> table = new TreeMap<>();
	static String wanAddress;

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(args[0]);
		wanAddress = args[1];
		HttpServer http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 10);
		String location = "http://" + args[0] + ":" + HTTP_PORT + "/rootDesc.xml";
		// Only the description and the IPConn control URL are served. The SCPD and event URLs that
		// the description names get a 404 from HttpServer, unlike a real gateway, which serves
		// them.
		http.createContext("/rootDesc.xml", ex -> reply(ex, 200, description()));
		http.createContext("/ctl/IPConn", Router::control);
		http.start();

		MulticastSocket ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(address));
		System.out.println("router: listening on " + location + ", WAN address " + wanAddress);
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			ssdp.receive(packet);
			String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
			Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
			if (!request.startsWith("M-SEARCH") || !st.find() || !answers(st.group(1))) {
				continue;
			}
			String response = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nLOCATION: " + location
					+ "\r\nSERVER: Linux UPnP/1.0 router-stand-in/1.0\r\nST: " + st.group(1)
					+ "\r\nUSN: uuid:router-stand-in::" + st.group(1) + "\r\n\r\n";
			byte[] data = response.getBytes(StandardCharsets.US_ASCII);
			ssdp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
		}
	}

	static boolean answers(String st) {
		return st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(WANIP)
				|| st.startsWith("urn:schemas-upnp-org:device:InternetGatewayDevice:");
	}

	static String description() {
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
				+ "<friendlyName>Router stand-in</friendlyName><manufacturer>stand-in</manufacturer>"
				+ "<modelDescription>UPnP IGD stand-in</modelDescription><modelName>IGD stand-in</modelName>"
				+ "<modelNumber>1</modelNumber><UDN>uuid:router-stand-in</UDN><deviceList><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><serviceList><service>"
				+ "<serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId><controlURL>/ctl/CmnIfCfg</controlURL>"
				+ "<eventSubURL>/evt/CmnIfCfg</eventSubURL><SCPDURL>/WANCfg.xml</SCPDURL></service></serviceList>"
				+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>"
				+ "<serviceList><service><serviceType>" + WANIP + "</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>"
				+ "<eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>"
				+ "</device></deviceList></device></deviceList></device></root>";
	}

	static String arg(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1).trim() : "";
	}

	static synchronized void control(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
		String action = soapAction.replaceAll(".*#", "").replace("\"", "");
		String key = arg(body, "NewExternalPort") + "/" + arg(body, "NewProtocol");
		String out;
		switch (action) {
		case "GetStatusInfo":
			// The answer here is fixed at Connected with uptime 1, unlike a real gateway, which
			// reports its actual state.
			out = "<NewConnectionStatus>Connected</NewConnectionStatus><NewLastConnectionError>ERROR_NONE</NewLastConnectionError><NewUptime>1</NewUptime>";
			break;
		case "GetExternalIPAddress":
			out = "<NewExternalIPAddress>" + wanAddress + "</NewExternalIPAddress>";
			break;
		case "GetSpecificPortMappingEntry":
			String entry = table.get(key);
			if (entry == null) {
				fault(ex, 714, "NoSuchEntryInArray");
				return;
			}
			String[] e = entry.split(" ", 3);
			out = "<NewInternalPort>" + e[0] + "</NewInternalPort><NewInternalClient>" + e[1]
					+ "</NewInternalClient><NewEnabled>1</NewEnabled><NewPortMappingDescription>" + e[2]
					+ "</NewPortMappingDescription><NewLeaseDuration>0</NewLeaseDuration>";
			break;
		case "AddPortMapping":
			// Any existing mapping for this port and protocol gives 718, even one for the same
			// internal client, which a WANIPConnection:1 gateway updates in place instead.
			if (table.containsKey(key)) {
				fault(ex, 718, "ConflictInMappingEntry");
				return;
			}
			table.put(key, arg(body, "NewInternalPort") + " " + arg(body, "NewInternalClient") + " " + arg(body, "NewPortMappingDescription"));
			System.out.println("router: added mapping " + key + " -> " + arg(body, "NewInternalClient") + ":" + arg(body, "NewInternalPort"));
			out = "";
			break;
		case "DeletePortMapping":
			if (table.remove(key) == null) {
				fault(ex, 714, "NoSuchEntryInArray");
				return;
			}
			System.out.println("router: deleted mapping " + key);
			out = "";
			break;
		default:
			fault(ex, 401, "Invalid Action");
			return;
		}
		reply(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + WANIP + "\">" + out + "</u:" + action + "Response>"));
	}

	static void fault(HttpExchange ex, int code, String description) throws IOException {
		reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
				+ "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"));
	}

	static String envelope(String content) {
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
	}

	static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
