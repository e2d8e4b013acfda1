// A plain stand-in for the management server that the app talks to (the real one commands devices
// and is not rebuilt): the IAgentService SOAP 1.1 endpoint (namespace http://tempuri.org/) over
// HTTP and HTTPS on loopback ports, holding accounts, queued commands, each device's policy set and
// every call it received in memory. JDK classes only. Start it from a test, or from a command line (see README).
package agentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class AgentServiceStandIn {
    public static final String NAMESPACE = "http://tempuri.org/";
    public static final String ACTION_PREFIX = "http://tempuri.org/IAgentService/";
    public static final String PATH = "/AgentService.svc";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * A customer account: its login, its status (active, suspended, ...; empty, no active
     * subscription, until a test's own call sets it), its EULA and its virus signatures
     * (lower-case SHA-1 hex of a file to virus id), served as data.dat.
     */
    public static final class Account {
        public final String email;
        public final String password;
        public final String custId;
        public volatile String status = "";
        public volatile String eula = "";
        public final Map<String, String> signatures = new ConcurrentHashMap<>();

        Account(String email, String password, String custId) {
            this.email = email;
            this.password = password;
            this.custId = custId;
        }
    }

    /** One request received: its method and its parameters in the order sent. */
    public static final class Call {
        public final String method;
        public final Map<String, String> params;

        Call(String method, Map<String, String> params) {
            this.method = method;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + params;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, List<String>> commands = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> policies = new ConcurrentHashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger commandIds = new AtomicInteger();
    private final SSLContext sslContext;
    private HttpServer http;
    private HttpsServer https;

    public AgentServiceStandIn() throws IOException {
        sslContext = selfSignedContext();
    }

    public AgentServiceStandIn start() throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(loopback, 0);
        https = HttpsServer.create(loopback, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext(PATH, this::handle);
            server.start();
        }
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + PATH;
    }

    /** Makes this JVM's HTTPS connections trust the stand-in's self-signed certificate. */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public Account addAccount(String email, String password, String custId) {
        Account account = new Account(email, password, custId);
        accounts.put(custId, account);
        return account;
    }

    /** Queues a command for the device with that agent id; DownloadCommands hands it out once. */
    public void queueCommand(String agentId, String cmd, String param1, String param2, String param3, String param4) {
        String xml = "<cmd id=\"" + commandIds.incrementAndGet() + "\" cmd=\"" + escape(cmd) + "\" param1=\"" + escape(param1)
                + "\" param2=\"" + escape(param2) + "\" param3=\"" + escape(param3) + "\" param4=\"" + escape(param4) + "\" />";
        commands.computeIfAbsent(agentId, k -> Collections.synchronizedList(new ArrayList<>())).add(xml);
    }

    /**
     * Sets one row of the policy set of the device with that agent id (a null value removes it).
     * HeartBeat answers with the whole set, as rows of the app's tbPolicy (category, name, value).
     */
    public void setPolicy(String agentId, String category, String name, String value) {
        Map<String, String> set = policies.computeIfAbsent(agentId, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        if (value == null) {
            set.remove(category + "\n" + name);
        } else {
            set.put(category + "\n" + name, value);
        }
    }

    private String policySet(String agentId) {
        StringBuilder xml = new StringBuilder("<policies>");
        Map<String, String> set = policies.getOrDefault(agentId, Collections.emptyMap());
        synchronized (set) {
            for (Map.Entry<String, String> row : set.entrySet()) {
                String[] key = row.getKey().split("\n", 2);
                xml.append("<policy category=\"").append(escape(key[0])).append("\" name=\"").append(escape(key[1]))
                        .append("\" value=\"").append(escape(row.getValue())).append("\" />");
            }
        }
        return xml.append("</policies>").toString();
    }

    /** The calls received for that method, oldest first. */
    public List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.method.equals(method)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element request = firstChild(body(factory.newDocumentBuilder().parse(in).getDocumentElement()));
            String method = request.getLocalName();
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            if (!NAMESPACE.equals(request.getNamespaceURI()) || !action.equals(ACTION_PREFIX + method)) {
                throw new IllegalArgumentException("The message with Action '" + action + "' and body "
                        + request.getNamespaceURI() + ":" + method + " cannot be processed");
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (Element p = firstChild(request); p != null; p = next(p)) {
                params.put(p.getLocalName(), "true".equals(p.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) ? null : p.getTextContent());
            }
            Call call = new Call(method, params);
            calls.add(call);
            System.out.println("AgentServiceStandIn received " + call);
            answer = answer(method, params);
        } catch (Exception e) {
            status = 500;
            answer = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(e.getMessage()) + "</faultstring></s:Fault>";
        }
        byte[] body = ("<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>" + answer + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one IAgentService method, from what was sent and what the stand-in holds. */
    private String answer(String method, Map<String, String> p) throws Exception {
        Account account = p.get("custid") == null ? null : accounts.get(p.get("custid"));
        switch (method) {
            case "UserLogin":
                for (Account a : accounts.values()) {
                    if (a.email.equalsIgnoreCase(p.get("userid")) && sha1Hex(a.password).equalsIgnoreCase(p.get("password"))) {
                        return result(method, a.custId);
                    }
                }
                return result(method, "0");
            case "GetAccountStatus":
                return result(method, account == null ? "" : account.status);
            case "afwEnroll":
                return result(method, account == null ? "0" : "afw-" + UUID.randomUUID());
            case "GetEULA":
                return result(method, account == null ? "" : account.eula);
            case "DownloadSignatures":
                return result(method, account == null ? "" : signatureFile(account));
            case "DownloadCommands": {
                List<String> queued = commands.remove(String.valueOf(p.get("agentid")));
                return result(method, queued == null ? "" : "<commands>" + String.join("", queued) + "</commands>");
            }
            case "HeartBeat":
                return result(method, policySet(String.valueOf(p.get("agentid"))));
            case "UpdatePolicy":
                setPolicy(String.valueOf(p.get("agentid")), p.get("category"), p.get("name"), p.get("value"));
                return result(method, "1");
            case "UploadInfection":
            case "afwAutoInstallApps":
            case "afwSetProductSet":
            case "UploadInstallApp":
            case "UploadProperties":
            case "UploadCommandResult":
            case "UploadSMS":
            case "UploadWiFiInfo":
                return result(method, "1");
            case "UploadEvent":
            case "LogError":
            case "LogAgent":
                return "<" + method + "Response xmlns=\"" + NAMESPACE + "\" />";
            default:
                throw new IllegalArgumentException("IAgentService has no method " + method);
        }
    }

    private static String result(String method, String value) {
        return "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + escape(value) + "</"
                + method + "Result></" + method + "Response>";
    }

    /**
     * The account's signatures as the app's data.dat: the XML list encrypted the way
     * crypto.CryptoUtils.decrypt opens it (Base64 of a 12-byte IV and the AES/GCM ciphertext with
     * its tag, under the SHA-256 of the customer id).
     */
    private static String signatureFile(Account account) throws Exception {
        StringBuilder xml = new StringBuilder("<sigs>");
        for (Map.Entry<String, String> sig : account.signatures.entrySet()) {
            xml.append("<sig sha1=\"").append(escape(sig.getKey())).append("\" id=\"").append(escape(sig.getValue())).append("\" />");
        }
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(account.custId.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(xml.append("</sigs>").toString().getBytes(StandardCharsets.UTF_8));
        byte[] file = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, file, 0, iv.length);
        System.arraycopy(sealed, 0, file, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(file);
    }

    private static String sha1Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, digest));
    }

    /** A key pair and certificate for 127.0.0.1 made by the JDK's keytool, trusted by the context. */
    private static SSLContext selfSignedContext() throws IOException {
        try {
            char[] password = "standin".toCharArray();
            Path store = Files.createTempDirectory("agentservice").resolve("standin.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keyStore.load(in, password);
            }
            Files.delete(store);
            Files.delete(store.getParent());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element body(Element envelope) {
        Element child = firstChild(envelope);
        while (child != null && !"Body".equals(child.getLocalName())) {
            child = next(child);
        }
        return child;
    }

    private static Element firstChild(Element parent) {
        Node node = parent.getFirstChild();
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element next(Element element) {
        Node node = element.getNextSibling();
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Command line: [email password custid [agentid category name value]...] adds that account
     * (not active: only a test's own call sets its status) and those policy rows; prints the URLs,
     * then serves until killed.
     */
    public static void main(String[] args) throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        if (args.length >= 3) {
            server.addAccount(args[0], args[1], args[2]);
        }
        for (int i = 3; i + 3 < args.length; i += 4) {
            server.setPolicy(args[i], args[i + 1], args[i + 2], args[i + 3]);
        }
        System.out.println("AgentServiceStandIn serverurl: " + server.httpsUrl() + " (also " + server.httpUrl() + ")");
        Thread.currentThread().join();
    }
}
