/*
 * Wraps one Apache DefaultHttpClient and one HttpContext, and sends every GET, POST and DELETE
 * through that pair, so whatever the library keeps in the context is shared by all requests made
 * through one instance. The constructor prepares https on a chosen port before any request can be
 * sent; getHttpClient and getContext hand out these same two objects to callers that need them
 * directly.
 */
package jp.ac.lanrodor.spirit.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MyHttpClient {
	
    DefaultHttpClient httpClient = new DefaultHttpClient();
    /**
     * Created once and passed to each execute overload below.
     */
    HttpContext httpContext = new BasicHttpContext();

    /**
     * Registers https on the given port for this client only. The client's parameters force
     * HTTP/1.1, send bodies without waiting for 100-continue, and use UTF-8 content.
     */
    public MyHttpClient(int port) throws Exception
    {        
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        // Host names are checked against the certificate with the browser-compatible rules for
        // wildcard names.
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        Scheme https = new Scheme("https", sf, port);
        // A scheme registered under the name https replaces any earlier one, so https URLs that
        // give no port of their own go to the given port.
        httpClient.getConnectionManager().getSchemeRegistry().register(https);
        httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        httpClient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

    }
            
    public DefaultHttpClient getHttpClient()
    {
        return this.httpClient;    
    }

	public HttpResponse execute(HttpGet get) throws ClientProtocolException, IOException {
		return httpClient.execute(get, httpContext);
	}
	
	public HttpResponse execute(HttpPost post) throws ClientProtocolException, IOException {
		return  httpClient.execute(post,httpContext);
	}
	
	public HttpResponse execute(HttpDelete delete) throws ClientProtocolException, IOException {
		return  httpClient.execute(delete,httpContext);
	}
	
	public HttpContext getContext() {
		return this.httpContext;
	}
}
