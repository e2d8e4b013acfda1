package storage.s3;

import android.content.Context;
import android.util.Log;

import agent.task.AgentTask;
import agent.task.PolicyEnforcer;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.Presigner;
import com.amazonaws.auth.Signer;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.internal.S3HttpUtils;
import com.amazonaws.services.s3.internal.S3QueryStringSigner;
import com.amazonaws.services.s3.internal.ServiceUtils;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.util.ValidationUtils;
import com.zenroren.device.agent.CustomerIdProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.agentutil.DeviceUtils3;

/**
 * Uploads a file to a fixed bucket under a per-customer key, then logs a presigned link without
 * its query. Failures are never rethrown; they are logged and reported through AgentTask.
 */
public final class S3Uploader
{
    public static final Regions DEFAULT_REGION = Regions.US_EAST_1;

    private static final String BUCKET = "storage.vendor.example";
    private static final String LOG_TAG = "s3Helper";

    /**
     * Shared by all instances; being single-threaded, it runs submitted uploads one at a time, in
     * order.
     */
    public static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    public final Context context;
    public final String commandId;
    public final String contentType;
    public final AmazonS3Client s3Client;

    public S3Uploader(Context context, String commandId, String contentType)
    {
        // The application context is kept so the uploader does not hold on to an Activity.
        this.context = context.getApplicationContext();
        // A null command id becomes empty, which later leaves out the x-cmd-id metadata.
        this.commandId = commandId == null ? "" : commandId.trim();
        this.contentType = contentType;

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(this.context, DEFAULT_REGION);

        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.f = 30_000;
        clientConfig.e = 120_000;
        clientConfig.b = 3;

        s3Client = new AmazonS3Client(credentialsProvider, clientConfig);
        // Credentials and client use the same region, DEFAULT_REGION.
        s3Client.h(RegionUtils.a(DEFAULT_REGION.getName()));
    }

    /**
     * Builds the key as customers/<id>/<folder>/<name>; contentType must be non-null. Only
     * application/pdf maps to docs/. Directory parts are dropped, and backslashes count as
     * separators. Example: "C:\tmp\my file.pdf" as application/pdf for customer 42 gives
     * customers/42/docs/my%20file.pdf.
     */
    public static String buildObjectKey(String customerId, String contentType, String fileName)
    {
        String folder = contentType.startsWith("image/") ? "images/"
                : contentType.startsWith("video/") ? "videos/"
                : contentType.startsWith("audio/") ? "audio/"
                : "application/pdf".equals(contentType) ? "docs/"
                : "files/";

        String safeName = fileName.replace("\\", "/");
        safeName = safeName.substring(safeName.lastIndexOf('/') + 1);

        try
        {
            // Form encoding turns spaces into "+". A literal "+" is already encoded as %2B, so
            // replacing "+" only affects spaces.
            safeName = URLEncoder.encode(safeName, "UTF-8").replace("+", "%20");
        }
        catch (Exception ignored)
        {
            // the unencoded name is used as is
        }

        return "customers/" + customerId + "/" + folder + safeName;
    }

    /**
     * Precedence: a header value containing "/" wins, then the platform's name-based guess, then a
     * short extension table, then application/octet-stream. The result is never null.
     */
    public static String guessContentType(File file, String headerContentType)
    {
        if (headerContentType != null && headerContentType.contains("/"))
        {
            return headerContentType.trim().toLowerCase(Locale.US);
        }

        String guessed = URLConnection.guessContentTypeFromName(file.getName());
        if (guessed != null)
        {
            return guessed.toLowerCase(Locale.US);
        }

        String lowerName = file.getName().toLowerCase(Locale.US);
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) return "image/jpeg";
        if (lowerName.endsWith(".png")) return "image/png";
        if (lowerName.endsWith(".gif")) return "image/gif";
        if (lowerName.endsWith(".mp4")) return "video/mp4";
        if (lowerName.endsWith(".pdf")) return "application/pdf";
        if (lowerName.endsWith(".txt")) return "text/plain";

        return "application/octet-stream";
    }

    /**
     * Signs a GET for objectKey valid for one hour, building the URL from the signed request's
     * endpoint, path and parameters.
     */
    public final String generatePresignedUrl(String objectKey)
    {
        int oneHour = 3600;
        Date expiry = new Date(System.currentTimeMillis() + (long) oneHour * 1000L);

        GeneratePresignedUrlRequest presignRequest = new GeneratePresignedUrlRequest(BUCKET, objectKey);
        presignRequest.e = HttpMethod.GET;
        presignRequest.h = expiry;

        String bucketName = presignRequest.f;
        ValidationUtils.a(bucketName, "The bucket name parameter must be specified when generating a pre-signed URL");
        ValidationUtils.a(presignRequest.e,
                "The HTTP method request parameter must be specified when generating a pre-signed URL");
        if (presignRequest.h == null)
        {
            // If no expiry is set, it falls back to 15 minutes (900000 ms).
            presignRequest.h = new Date(System.currentTimeMillis() + 900000L);
        }
        HttpMethodName methodName = HttpMethodName.valueOf(presignRequest.e.toString());
        String key = presignRequest.g;
        DefaultRequest signedRequest = s3Client.l(bucketName, key, presignRequest, methodName, null);
        for (Map.Entry entry : (Set<Map.Entry>) presignRequest.i.entrySet())
        {
            signedRequest.b((String) entry.getKey(), (String) entry.getValue());
        }
        Signer signer = s3Client.n(signedRequest, bucketName, key);
        CognitoCachingCredentialsProvider credentialsProvider = s3Client.k;
        if (signer instanceof Presigner)
        {
            ((Presigner) signer).presignRequest(signedRequest, credentialsProvider.f(), presignRequest.h);
        }
        else
        {
            HttpMethod method = presignRequest.e;
            Date expiration = presignRequest.h;
            CopyOnWriteArrayList requestHandlers = s3Client.d;
            if (requestHandlers != null)
            {
                Iterator iterator = requestHandlers.iterator();
                if (iterator.hasNext())
                {
                    ((RequestHandler2) iterator.next()).c();
                    throw null;
                }
            }
            // An empty key gives "/bucket/". Any slash directly after another becomes %2F, so
            // "/b/a//c" turns into "/b/a/%2Fc".
            String resourcePath = ("/" + bucketName + "/" + (key == null ? "" : key)).replaceAll("(?<=/)/", "%2F");
            AWSCredentials credentials = credentialsProvider.f();
            new S3QueryStringSigner(method.toString(), resourcePath, expiration).sign(signedRequest, credentials);
            HashMap headers = signedRequest.d;
            if (headers.containsKey("x-amz-security-token"))
            {
                // the token travels as a query parameter instead of a header
                signedRequest.b("x-amz-security-token", (String) headers.get("x-amz-security-token"));
                headers.remove("x-amz-security-token");
            }
        }

        // reading this field makes sure ServiceUtils is initialized
        int serviceUtilsState = ServiceUtils.a;
        String encodedPath = S3HttpUtils.a(signedRequest.a, true);
        // The path is forced to exactly one leading slash, with the same %2F rule for repeated
        // slashes.
        String path = ("/" + (encodedPath.startsWith("/") ? encodedPath.substring(1) : encodedPath)).replaceAll("(?<=/)/", "%2F");
        String url = signedRequest.e + path;
        boolean firstParameter = true;
        LinkedHashMap parameters = signedRequest.c;
        // Parameters keep insertion order; the first is prefixed with "?" and the rest with "&",
        // and each value is encoded.
        for (String name : (Set<String>) parameters.keySet())
        {
            if (firstParameter)
            {
                url = url + "?";
                firstParameter = false;
            }
            else
            {
                url = url + "&";
            }
            url = url + name + "=" + S3HttpUtils.a((String) parameters.get(name), false);
        }

        URL presignedUrl;
        try
        {
            presignedUrl = new URL(url);
        }
        catch (MalformedURLException e)
        {
            // This surfaces in upload as a client error.
            throw new AmazonClientException("Unable to convert request to well formed URL: " + e.getMessage(), e);
        }
        return presignedUrl.toString();
    }

    public final void upload(File file)
    {
        try
        {
            // Missing or empty files are only logged, not reported.
            if (!file.exists() || file.length() <= 0L)
            {
                Log.e(LOG_TAG, "upload: Invalid file");
                return;
            }

            String customerId = CustomerIdProvider.getCustomerId(context).trim();
            if (customerId.isEmpty())
            {
                Log.e(LOG_TAG, "upload: Missing customerId");
                return;
            }

            String resolvedContentType = guessContentType(file, contentType);
            String key = buildObjectKey(customerId, resolvedContentType, file.getName());

            Log.i(LOG_TAG, "Uploading: " + file.getAbsolutePath() + " -> s3://" + BUCKET + "/" + key);

            ObjectMetadata meta = new ObjectMetadata();
            meta.d.put("Content-Length", file.length());
            if (!resolvedContentType.isEmpty())
            {
                meta.d.put("Content-Type", resolvedContentType);
            }
            if (!commandId.isEmpty())
            {
                meta.c.put("x-cmd-id", commandId);
            }

            PutObjectRequest request = new PutObjectRequest(BUCKET, key, file);
            request.h = meta;

            s3Client.t(request);

            // The link is built only after the put call returns without throwing.
            String presignedUrl = generatePresignedUrl(key);
            // the query string carries the signature and token, so it stays out of the log
            Log.i(LOG_TAG, "Upload done: " + presignedUrl.split("\\?", 2)[0]);
        }
        catch (AmazonServiceException e)
        {
            String info = "AmazonServiceException: " + e.getErrorCode();
            Log.e(LOG_TAG, "Upload failed (service)", e);
            int statusCode = e.getStatusCode();
            String errorCode = e.getErrorCode();
            String requestId = e.getRequestId();
            String message = e.getMessage();

            new AgentTask(new PolicyEnforcer(context, false), 1).execute("aws upload service error: " + info, DeviceUtils3.stackTraceToString(e));
        }
        catch (AmazonClientException e)
        {
            String possibleError = "aws upload client error: AmazonClientException";

            Log.e(LOG_TAG, "Upload failed (client)", e);
            String message = e.getMessage();
            new AgentTask(new PolicyEnforcer(context, false), 1).execute(possibleError, DeviceUtils3.stackTraceToString(e));

        }
        catch (Throwable t)
        {
            String type = t.getClass().getSimpleName();
            String message = t.getMessage();

            Log.e(LOG_TAG, "Upload failed (unexpected)", t);
            new AgentTask(new PolicyEnforcer(context, false), 1).execute("aws upload unexpected error: " + type, DeviceUtils3.stackTraceToString(t));

        }
    }
}
