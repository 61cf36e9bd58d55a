package com.elvevan.router.net;

public class HostManager {

    private static String basePath = "";


    public static String getUrl(String uri) {
        if (uri == null) {
            throw new RuntimeException("uri is null");
        }
        String url = uri.toLowerCase();
        if (url.startsWith("http")) {
            return uri;
        } else {
            if (!uri.startsWith("/")) {
                uri = "/" + uri;
            }
            return basePath + uri;
        }
    }


    public static String getHost() {
        return basePath;
    }

    public static boolean isApiUrl(String url){
        if (url == null){
            return false;
        }
        // Relative paths also count as API URLs, and so do URLs under the API base once it is set.
        String base = basePath.endsWith("/") ? basePath : basePath + "/";
        return (!basePath.isEmpty() && (url + "/").startsWith(base)) || !url.toLowerCase().startsWith("http");
    }


    public static void setHost(String host){
        basePath = host;
    }

}
