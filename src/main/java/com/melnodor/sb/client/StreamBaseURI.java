package com.melnodor.sb.client;

import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses and represents a StreamBase URI
 * <p>
 * Formatted with this general structure:
 * 
 * <pre>
 *    "sb://hostname:port/container" or
 *    "sb://hostname:port/container.streamname" or
 *    "sb://hostname:port/container.streamname;username=someone;"
 * </pre>
 * <p>Parameter values are NOT URL encoded in the toString() and cannot contain URL reserved characters.
 * 
 *
 */
public final class StreamBaseURI
{
    // Scheme must be sb or sbs (secure), optionally followed by ://
    //token: ((sb|sbs)://([^:/;]+))
    // - is a ":" followed by one or more digits
    // token ":(\\d+)"
    // - is a container "/" followed by any number of slashes and then any number of not slashes or semicolons
    // - container may be exactly one word.word
    // token: "((\\/+)[^;/]+)?"
    // the remaining path is ignored, except that it must be terminated by a semicolon
    // token: "/*(;(.*))?"
    // if extra parameters are present, parse them
    // - parameters are
    // - parsed name=value pairs, separated by semicolon
    // - Currently "user", "password", "host2",  "port2", "keystorepass", "keypass",
    //    "keystore" and "sb_stream" params are supported
    
    private static final String           URI_SCHEME_INSECURE  = "sb";
    private static final String           URI_SCHEME_SECURE    = "sbs";
    private static final String           URI_PATTERN = "^((" + URI_SCHEME_INSECURE + "|" + URI_SCHEME_SECURE + ")://([^:/;]+))?(:(\\d+))?((/+)[^;/]+)?/*(;(.*))?$";
    
    /**
     * These numbers follow the order of the opening parentheses in URI_PATTERN. Adding or removing
     * a group in the pattern shifts all of them.
     */
    private static final int              URI_GROUP_SCHEME             = 2;  // null or "sb" or "sbs"
    private static final int              URI_GROUP_HOST               = 3;  // hostname or IP address or null
    private static final int              URI_GROUP_COLON_PORT         = 4;  // ":" + portNum or null
    private static final int              URI_GROUP_PORT               = 5;  // portNum or null
    private static final int              URI_GROUP_CONTAINER          = 6;  // "/" + containerName + "." + streamName or null
    private static final int              URI_GROUP_CONTAINER_SLASHES  = 7;  // just the slashes, (to help parse the container.stream)
    private static final int              URI_GROUP_SEMI               = 8;  // a semicolon followed by parameters (or null)
    private static final int              URI_GROUP_PARAMS             = 9;  // the parameters (or null).  This is split into separate strings via split(";")

    /** DEFAULT_PORT = &quot;10000&quot; */
    public static final int               DEFAULT_PORT         = 10000;
    
    /** DEFAULT_HOST = &quot;localhost&quot; */
    public static final String            DEFAULT_HOST         = "localhost";
    
    /** DEFAULT_CONTAINER = &quot;default&quot; */
    public static final String            DEFAULT_CONTAINER    = "default";
    
    /** SYSTEM_CONTAINER = &quot;system&quot; */
    public static final String            SYSTEM_CONTAINER    = "system";
    
    /** NO_CONTAINER = &quot;&quot; (empty string) */
    public static final String            NO_CONTAINER    = "";
    
    /** The default StreamBaseURI */
    public static final StreamBaseURI     DEFAULT_URI          = new StreamBaseURI(DEFAULT_HOST, NO_CONTAINER, DEFAULT_PORT);
    
    /** URI-encoded string for user configuration parameter */
    public static final String            USER_PARAM           = "user";
    
    /**
     * Accepted while parsing but never stored: it is renamed to "user" before the known-parameter
     * check.
     */
    private static final String           USERNAME_PARAM           = "username";
    
    /** URI-encoded string for password configuration parameter */
    public static final String            PASSWORD_PARAM       = "password";

    /** the hostname of the secondary server's host */
    public static final String            SECONDARY_HOST_PARAM      = "host2";

    /** The port number for the secondary server */
    public static final String            SECONDARY_PORT_PARAM      = "port2";
    
    /** a string specifying the location of the java keystore file */
    public static final String            KEYSTORE_PARAM      = "keystore";

    /** a string that may be needed to open the java keystore file */
    public static final String            KEYSTORE_PASS_PARAM      = "keystorepass";

    /** the old name for keystorepass */
    public static final String            KEY_PASS_PARAM      = "keypass";

    /** a string to identify stream name */
    public static final String            STREAM_PARAM      = "sb_stream";

    /** Named qualified table to get key/values from */
    public static final String QT_PARAM = "sb_qt";

    /** a set of all the known Parameters */
    private final Set<String>   _knownParams = new HashSet<String>();

    /** Property/envvar to locate the StreamBase server */
    public static final String            URI_PROPERTY_NAME = "streambase.uri";
    
    /** Property/envvar to locate the StreamBase server */
    public static final String            URI_ENVIRONMENT_VARIABLE = "STREAMBASE_SERVER";

    /** String replacement for passwords */
    public static final String KEY_PASSWORD_MASK = "***";
    
    /** Password params */
    public static final Set<String> MASKED_PARAMS = new HashSet<>();
    static
    {
        // Only the keys in this set are replaced by KEY_PASSWORD_MASK in safeString and
        // toSafeString. The keystore path is not masked.
        MASKED_PARAMS.add(KEYSTORE_PASS_PARAM);
        MASKED_PARAMS.add(KEY_PASS_PARAM);
        MASKED_PARAMS.add(PASSWORD_PARAM);

    }

    // Parameters for this parsed URI.  Not parsed, not split.
    private final Map<String, String>   _params;
    private final String                _host;
    private final String                _container;
    private final int                   _port;
    private final boolean               _isSSL;
    
    // Cached result of getBaseURI()
    private StreamBaseURI                 _baseURI = null;
    


    /**
     * Takes a URI where the scheme section and the container.streamname section are optional. Parameters are optional.
     * 
     * <p>param1Name=param1Value;param2Name=param2Value</p>
     * 
     * No container is used if a container name is not supplied. If the scheme is not specified, the method will infer that the scheme is unsecured.
     * 
     * <p> The following URI formats are acceptable:
     * <pre>
     * sb://ehost:12345/container.streamname0;user=system;password=manager;host2=ehost:12346</pre>
     * <pre>
     * sb://ehost:12345</pre>
     * <pre>
     * sb://ehost/container</pre>
     *  
     *  
     * @param uri the StreamBaseURI to parse
     * @throws URIException If the URI can not be parsed, throws a descripte URIException
     */
    public StreamBaseURI(final String uri) throws URIException
    {
        // A null extra set means only the built-in known parameters are accepted.
        this(uri, null);
    }

    
    /**
     * Takes a URI where the scheme section and the container.streamname section are optional. Parameters are optional.
     * 
     * <p>param1Name=param1Value;param2Name=param2Value</p>
     * 
     * No container is used if a container name is not supplied. If the scheme is not specified, the method will infer that the scheme is unsecured.
     * 
     * <p> The following URI formats are acceptable:
     * <pre>
     * sb://ehost:12345/container.streamname0;user=system;password=manager;host2=ehost:12346</pre>
     * <pre>
     * sb://ehost:12345</pre>
     * <pre>
     * sb://ehost/container</pre>
     *  
     *  
     * @param uri the StreamBaseURI to parse
     * @param additionalValidParams this set contains additional String-valued parameters that should be considered valid
     * @throws URIException If the URI can not be parsed, throws a descripte URIException
     */
    public StreamBaseURI(final String uri, Set<String> additionalValidParams) throws URIException
    {
        Matcher m;

        // Load known param values
        _knownParams.add(USER_PARAM);   // user and username are same thing
        _knownParams.add(PASSWORD_PARAM);
        _knownParams.add(SECONDARY_HOST_PARAM);
        _knownParams.add(SECONDARY_PORT_PARAM);
        _knownParams.add(KEYSTORE_PASS_PARAM);
        _knownParams.add(KEY_PASS_PARAM);
        _knownParams.add(KEYSTORE_PARAM);
        _knownParams.add(STREAM_PARAM);
        
        // A TreeMap keeps parameters sorted by name. That fixes the order toString prints them in,
        // and makes equals independent of the order they were written.
        final Map<String, String> params = new TreeMap<String, String>();
        // This check must come first: every part of the pattern is optional, so an empty string
        // would otherwise match and yield the default host and port.
        if (Util.isEmpty(uri))
        {
            throw new URIException(uri, "Empty URI");
        }

        // matches() must cover the whole string, so any trailing text outside the pattern is
        // rejected as malformed.
        if ((m = Pattern.compile(URI_PATTERN).matcher(uri)).matches())
        {
            // Handle the scheme part.
            String scheme = m.group(URI_GROUP_SCHEME);
            if (Util.isEmpty(scheme))
            {
                _isSSL = false;
            }
            else
            {
                _isSSL = URI_SCHEME_SECURE.equalsIgnoreCase(scheme);
                // The case-sensitive pattern only lets lowercase "sb" or "sbs" reach this point.
                if (!_isSSL && !URI_SCHEME_INSECURE.equalsIgnoreCase(scheme))
                {
                    // This should never happen: scheme is either null, "sb" or "sbs"
                    throw new URIException(uri, Msg.format("unknown URI scheme {0}", scheme));
                }
            }
            
            // Handle the hostname part.
            String hostString = m.group(URI_GROUP_HOST);
            if (Util.isEmpty(hostString))
            {
                // A URI with no scheme has no host group, so it always connects to localhost.
                _host = DEFAULT_HOST;
            }
            else
            {
                _host = hostString;
            }

            // Handle the port part.
            String portString = m.group(URI_GROUP_PORT);
            if (Util.isEmpty(portString))
            {
                _port = DEFAULT_PORT;
            }
            else 
            {
                try
                {
                    // Only digits can reach here. Any value that fits in an int is kept without a
                    // range check, while longer digit strings overflow and are reported as an
                    // invalid port.
                    _port = Integer.parseInt(portString);
                }
                catch (NumberFormatException e)
                {
                    throw new URIException(uri, "invalid port number");
                }
            }
            
            // Handle the containerName part.
            String containerString = m.group(URI_GROUP_CONTAINER);
            if (Util.isEmpty(containerString))
            {
                // No path at all gives the empty container, not DEFAULT_CONTAINER.
                _container = NO_CONTAINER;
            }
            else
            {
                // Leading slashes are counted so they can be cut off: "///c" gives container "c".
                int numSlashes = m.group(URI_GROUP_CONTAINER_SLASHES).length();
                // look for a "."
                int dotPos = containerString.indexOf('.');
                // Only the first dot splits. "/a.b.c" gives container "a" and stream "b.c", and
                // "/.s" gives the empty container with stream "s".
                if (dotPos != -1) // found container.stream
                {
                    String stream = containerString.substring(dotPos + 1);
                    // The stream from the path is stored before the parameter loop, so an explicit
                    // ";sb_stream=..." later in the URI overrides it.
                    params.put(STREAM_PARAM, stream);
                    // Example: with "/container.streamname0", numSlashes is 1 and dotPos is 10, so
                    // the container is substring(1, 10) = "container".
                    _container = containerString.substring(numSlashes, dotPos);
                }
                else
                {
                    _container = containerString.substring(numSlashes);
                }
            }
            
            if (additionalValidParams == null)
            {
                // With null replaced by the known set, the second test in the loop adds nothing,
                // and only built-in names such as user or keystore pass. QT_PARAM is not in that
                // set, so "sb_qt" is accepted only when the caller supplies it.
                additionalValidParams = _knownParams;
            }
             
            // This is null when there is no ";" at all, which leaves the map holding at most
            // sb_stream.
            String paramsString = m.group(URI_GROUP_PARAMS);
            if (paramsString != null)
            {
                // Load params map
                final String[] allParams = paramsString.split(";");
                for (int i = 0; i < allParams.length; i++)
                {
                    // Only the first "=" separates name from value, so values may contain "=" and
                    // may be empty. "=x" gives an empty name, which is then rejected as unknown.
                    final int equalsIndex = allParams[i].indexOf("=");
                    if (equalsIndex == -1)
                    {
                        throw new URIException(uri, Msg.format("Malformed parameter: {0}, expected = got none", allParams[i]));
                    }
                    String paramName = allParams[i].substring(0, equalsIndex);
                    final String paramValue = allParams[i].substring(equalsIndex + 1);
                    // When both "user" and "username" appear, whichever comes later wins, because
                    // put overwrites.
                    if (USERNAME_PARAM.equals(paramName))
                    {
                        paramName = USER_PARAM;
                    }                    
                    if (_knownParams.contains(paramName) == false && additionalValidParams.contains(paramName) == false)
                    {
                        // The error lists the sorted union of built-in and extra names.
                        final Set<String> validParams = new TreeSet<String>(_knownParams);
                        validParams.addAll(additionalValidParams);
                        throw new URIException(uri, Msg.format("Unknown StreamBaseURI parameter {0}, valid params {1}", 
                                                               paramName, validParams));
                    }
                    params.put(paramName, paramValue);
                }
            
            }
            // The map must be installed before checkSSLParams, because the keystore getters read
            // _params.
            _params = Collections.unmodifiableMap(params);
            checkSSLParams(uri);
        }
        else
        {
            throw new URIException(uri, "Malformed URI");
        }
    }


    /**
     * Build a StreamBaseURI with the given host, container and port
     * @param host container host
     * @param container container name
     * @param port container port
     */
    public StreamBaseURI(final String host, final String container, final int port)
    {
       // Constructors built from parts skip the regex, the known-parameter check and the SSL
       // checks, and this chain always ends with useSSL false.
       this(host, container, port, null);
    }

    /**
     * Build a StreamBaseURI with the given host, container name and port. The container name will be "".
     * 
     * @param host container host
     * @param port container port
     */
    public StreamBaseURI(final String host, final int port)
    {
       this(host, NO_CONTAINER, port);
    }

    
    
    /**
     * Build a StreamBaseURI with the given host, container, port, and username/password
     * @param host container host
     * @param container container name
     * @param port container port
     * @param user the user name for authentication
     * @param password the password for authentication
     */
    public StreamBaseURI(final String host, final String container, final int port, final String user, final String password)
    {
        // The anonymous TreeMap leaves out a null user or password instead of storing null values.
        // The target constructor copies it again.
        this(host, container, port, false, new TreeMap<String, String>()
        {
            {
                if (user != null)
                {
                    put(USER_PARAM, user);
                }
                if (password != null)
                {
                    put(PASSWORD_PARAM, password);
                }
            }
        });
    }

    /**
     * Create a logical StreamBaseURI from the given host, container, port and parameters.
     * @param host Hostname for StreamBase
     * @param container StreamBase container
     * @param port StreamBase port number
     * @param useSSL True if SSL should be used.
     * @param params Additional parameters (or <b>null</b>)
     */
    public StreamBaseURI(final String host, final String container, final int port, 
                         final boolean useSSL, final Map<String, String> params)
    {
        // Load known param values
        _knownParams.add(USER_PARAM);
        // The same known-parameter set is filled in the parsing constructor; both lists must stay
        // in step.
        _knownParams.add(PASSWORD_PARAM);
        _knownParams.add(SECONDARY_HOST_PARAM);
        _knownParams.add(SECONDARY_PORT_PARAM);
        _knownParams.add(KEYSTORE_PASS_PARAM);
        _knownParams.add(KEY_PASS_PARAM);
        _knownParams.add(KEYSTORE_PARAM);
        _knownParams.add(STREAM_PARAM);
        
        _host = host;
        _port = port;
        _isSSL = useSSL;
        _container = container;
        if (params == null)
        {
            _params = Collections.<String, String> emptyMap();
        }
        else
        {
            // The map is copied, so later changes to the caller's map are not seen. A TreeMap with
            // natural ordering throws on a null key.
            _params = Collections.unmodifiableMap(new TreeMap<String, String>(params));
        }
    }

    /**
     * Create a logical StreamBaseURI from the given host, container, port and parameters.
     * @param host Hostname for StreamBase
     * @param container StreamBase container
     * @param port StreamBase port number
     * @param params Additional parameters (or <b>null</b>)
     */
    public StreamBaseURI(final String host, final String container, final int port, final Map<String, String> params)
    {
        this(host, container, port, false, params);
    }

    public StreamBaseURI(final String host, final int port, final Map<String, String> params)
    {
        this(host, NO_CONTAINER, port, params);
    }

    
    /**
     * Create a list of StreamBaseURIs from the given comma separated string. If the string contains one element, 
     * a list with just one element will be returned. If the string contains more than one:
     * <list>
     *   <li> All URIs must use the same container name
     *   <li> No later URI may reference the same host/port pair as the first one
     * </list>
     * @param uriStrings a comma separated list of URIs.
     * @return the parsed URIs
     * @throws URIException URI error
     */
    public static List<StreamBaseURI> listFromString(final String uriStrings) throws URIException
    {
        final List<StreamBaseURI> uris = new ArrayList<>();
        for (String s : uriStrings.split(","))
        {
            uris.add(new StreamBaseURI(s));
        }
        if (uris.size() > 1)
        {
            // Validate the URIs against the first one:
            //   * Use the same container name
            //   * Different host/port
            String container = uris.get(0).getContainer();
            String host = uris.get(0).getHost();
            int port = uris.get(0).getPort();
            // Each later URI is compared only with the first one, not with the others.
            for (int i = 1; i < uris.size(); i++)
            {
                if (!uris.get(i).getContainer().equals(container))
                {
                    throw new URIException(uris.get(i).toString(),
                                           Msg.format("Must use the same container names, \"{0}\" differs from \"{1}\"", 
                                                      container, uris.get(i).getContainer()));
                }
                if (host.equals(uris.get(i).getHost()) && port == uris.get(i).getPort())
                {
                    throw new URIException(uris.get(i).toString(),
                                           Msg.format("Can not connect multiple times to the same host/port, \"{0}\"", uris.get(i).toString()));
                }
            }
        }
        return uris;
    }

    
    /**
     * Returns a comma separated list of the toString representation of the given list of URIs.
     * @param uris list of URIs to stringify
     * @return a String representation of the list
     */
    public static String toString(Collection<StreamBaseURI> uris)
    {
        // Parameters are printed unmasked, passwords included; toSafeString gives the masked form
        // for logs.
        return Util.join(",", uris);
    }

    /**
     * Returns a comma separated list of the safeString representation of the given list of URIs.
     * @param uris list of URIs to stringify
     * @return a String representation of the list
     */
    public static String toSafeString(Collection<StreamBaseURI> uris)
    {
        return Util.join(",", uris.stream().map(uri -> uri.safeString()).collect(Collectors.toList()));
    }

    /**
     * Generates a StreamBase URI string based on the hostname, port, streamname and containername specified in the URI.
     * Will always be of the format:
     * <pre>
     *    "sb://hostname[:port]/container.streamname;param1=...;param2=...;...;
     * </pre>
     * where "sb" is used if not an SSL URI and "sbs" is used for an SSL URI; the port is omitted if it is the default
     * @return valid StreamBase URI
     */
    @Override
    public String toString()
    {
        return toString("", true, false);
    }

    /**
     * Generates a StreamBase URI string based on the hostname, port, streamname and containername specified in the URI.
     * Will always be of the format:
     * <pre>
     *    "sb://hostname[:port]/container.streamname;param1=...;param2=...;...;
     * </pre>
     * where "sb" is used if not an SSL URI and "sbs" is used for an SSL URI; the port is omitted if it is the default
     * @param streamName If not empty, add this stream name
     * @return valid StreamBase URI
     */
    public String toString(final String streamName)
    {
        return toString(streamName, true, false);
    }

    /**
     * Generates a StreamBase URI string based on the hostname, port, streamname and containername specified in the URI.
     * Will always be of the format:
     * <pre>
     *    "sb://hostname[:port]/container.streamname;param1=...;param2=...;...;
     * </pre>
     * where "sb" is used if not an SSL URI and "sbs" is used for an SSL URI; the port is omitted if it is the default
     * @param streamName If not empty, add this stream name
     * @param printParams If true, print the parameters
     * @param maskPasswords If password, keystore  and the like are masked
     * @return valid StreamBase URI
     */
    public String toString(final String streamName,  final boolean printParams, final boolean maskPasswords)
    {
        StringBuilder out = new StringBuilder((_isSSL ? URI_SCHEME_SECURE : URI_SCHEME_INSECURE) + "://");
        out.append(_host);
        // The port is left out only when it equals DEFAULT_PORT, so reparsing the output restores
        // the same port.
        if (_port != DEFAULT_PORT)
        {
            out.append(':');
            out.append(_port);
        }
        out.append('/');
        out.append(_container);
        if (!Util.isEmpty(streamName))
        {
            out.append('.');
            out.append(streamName);
        }
        if (printParams)
        {
            for (Map.Entry<String,String> entry: _params.entrySet())
            {
                out.append(';');
                out.append(entry.getKey());
                out.append('=');
                if (maskPasswords && (maskPasswords && MASKED_PARAMS.contains(entry.getKey())))
                {
                    out.append(KEY_PASSWORD_MASK);
                }
                else
                {
                    out.append(entry.getValue());
                }

            }
        }
        return out.toString();
    }

    
    /**
     * Turn the URI to a String, but with masked passwords, good for logging statements
     * @return string representation of the URI
     */
    public String safeString()
    {
        return toString("", true, true);
    }

    
    /**
     * Create a StreamBaseURI with the same hostname, port and container, but with no parameters
     * @return the base URI
     */
    public StreamBaseURI getBaseURI()
    {
        if (_baseURI == null)
        {
            // The cached result has no parameters, so sb_stream is dropped. It keeps the SSL
            // setting of this URI.
            _baseURI = new StreamBaseURI(_host, _container, _port, _isSSL, null);
        }
        return _baseURI;
    }


    /**
     * Returns the hostname or numeric IP specified in the URI
     * @return hostname of URI
     */
    public String getHost()
    {
        return _host;
    }

    /**
     * Generates the containername specified in the URI
     * @return URI container
     */
    public String getContainer()
    {
        return _container;
    }

    /**
     * Returns the port specified in the URI
     * @return URI port number
     */
    public int getPort()
    {
        return _port;
    }

    /**
     * returns parameter values for the specified name in the URI
     * @param paramName  param name
     * @return              param value
     */
    public String getParam(final String paramName)
    {
        return _params.get(paramName);
    }

    /**
     * returns parameter values for the specified name in the URI
     * @param paramName  param name
     * @return parameter for param name
     */
    public String getParameter(final String paramName)
    {
        return _params.get(paramName);
    }
    
    /**
     * return num of parameter strings found from URI
     * @return num of params
     */
    public int getNumParameters()
    {
        return _params.size();
    }
    
    /**
     * Return an unmodifiable map of the parameters
     * @return A list of name/value pairs
     */
    public Map<String, String> getParams()
    {
        return _params;
    }

    /**
     * Returns the value of the user URI parameter, or the logged in user name if the user parameter is not set.
     * @return the username for the URI, or the logged in name (user.name) if the URI does not contain the user parameter.
     */
    public String getUser()
    {
        String username = getParam(USER_PARAM);
        if (username != null)
        {
            return username;
        }
        // The OS user name is read once when the class is initialized, so later changes to
        // user.name are not seen.
        return defaultOSUsername;
    }

    /**
     * Returns the value of the password URI parameter.
     * @return password for URI parameter
     */
    public String getPassword()
    {
        return getParam(PASSWORD_PARAM);
    }
    
    /**
     * Returns the value of the keystore URI parameter.
     * @return keystore for URI parameter
     */
    public String getKeystore()
    {
        return getParam(KEYSTORE_PARAM);
    }
    
    /**
     * Returns the value of the keystorepass URI parameter, or of the keypass parameter if keystorepass is not set.
     * @return keystorepass for URI parameter
     */
    public String getKeystorePassphrase()
    {
        String ret = getParam(KEYSTORE_PASS_PARAM);
        if (ret == null)
        {
            // Parameter "keypass" is the older name, used only when "keystorepass" is absent.
            ret = getParam(KEY_PASS_PARAM);            
        }
        return ret;
    }
    

    /**
     * Returns the value of the keypass URI parameter.
     * @return keypass for URI parameter
     * @see #getKeystorePassphrase()
     */
    public String getKeyPassphrase()
    {
        return getParam(KEY_PASS_PARAM);
    }
    
    /**
     * Returns whether the URI should be interpreted as using SSL or not
     * 
     * @return true if scheme is secure sbs
     */
    public boolean isSSL()
    {
        return _isSSL;
    }
 
    /**
     * Return a URI produced from the "STREAMBASE_SERVER" env variable, or the system property "streambase.uri" setting.
     * @return a StreamBaseURI made from the STREAMBASE_SERVER environment variable
     * @throws URIException URI error
     */
    public static StreamBaseURI fromEnvironment() throws URIException
    {
        return new StreamBaseURI(getURIFromEnvironment());
    }

    /**
     * Parses a list of comma separated StreamBase URIs from the container's STREAMBASE_SERVER env variable,
     * or the system property "streambase.uri" setting.
     * @return a list of StreamBaseURI made from the STREAMBASE_SERVER environment variable
     * @throws URIException URI error
     */
    public static List<StreamBaseURI> listFromEnvironment() throws URIException
    {
        return listFromString(getURIFromEnvironment());
    }
    
    /**
     * Return the system property "streambase.uri" setting, the STREAMBASE_SERVER environment variable or a default URI as a string.
     * @return string of uri.
     */
    private static String getURIFromEnvironment()
    {
           
        String uri = Util.getSystemProperty(URI_PROPERTY_NAME);
        if (Util.isEmpty(uri))
        {
            // The system property takes precedence; the environment variable is read only when the
            // property is empty.
            uri = System.getenv(URI_ENVIRONMENT_VARIABLE);
            if (Util.isEmpty(uri))
            {
                uri = DEFAULT_URI.toString();
            }
            
        }
        return uri;
    }

    
    /**
     * Returns an HTTP basic authentication string for the user/password of this StreamBaseURI, or null if either the
     * user or password is null.
     * @return a basic authentication string complete wtih encoding
     */
    public String getBasicAuthenticationString()
    {
        String user = getUser();
        String password = getPassword();
        // The user rarely comes back null because getUser falls back to the OS name, so a missing
        // password is the usual reason for returning null.
        if (user ==null || password == null)
        {
            return null;
        }
        try
        {
            return Base64.encodeBytes((user + ":" + password).getBytes("US-ASCII"), Base64.DONT_BREAK_LINES);
        }
        catch (UnsupportedEncodingException e)
        {
            // Characters outside US-ASCII are encoded as '?'. Example: user "u" and password "p"
            // encode "u:p" to "dTpw".
            throw new RuntimeException("US-ASCII encoding unavailable", e);
        }
    }

    
    private void checkSSLParams(final String uri) throws URIException
    {
        String keystore = getKeystore();
        String keystorepass = getKeystorePassphrase();
        String keypass = getKeyPassphrase();
        // A keystore passphrase under either name is meaningless without a keystore path.
        if (kpParameterSpecifiedAndKeyStoreNot(keystorepass, keypass, keystore))
        {
            throw new URIException(uri, Msg.format("Malformed URI. Can not use {0} or {1} parameter without {2} parameter", 
                                                   KEYSTORE_PASS_PARAM, KEY_PASS_PARAM, KEYSTORE_PARAM));
        }
        // A keystore requires a passphrase
        if (keystore != null && keystorepass == null)
        {
            throw new URIException(uri, "Malformed URI. Keystores without passwords are not supported");
        }
        // A keystore is only allowed on an sbs URI, because it belongs with the secure scheme.
        if (!_isSSL && keystore != null)
        {
            throw new URIException(uri, Msg.format("Malformed URI: Can only use {0} parameter with secure sb protocol (sbs://)", KEYSTORE_PARAM));
        }
        return;
    }
 
    private boolean kpParameterSpecifiedAndKeyStoreNot(final String keystorepass, final String keypass, final String keystore)
    {
        // Either passphrase name counts as specified.
        return ((keystorepass != null || keypass != null) && keystore == null);
    }

    private static final String defaultOSUsername = System.getProperty("user.name");

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof StreamBaseURI)
        {
            StreamBaseURI other = (StreamBaseURI) obj;
            // Parameters are compared as whole maps, so a URI that carries a password differs from
            // its base URI.
            return (_host.equals(other._host) &&
                    _container.equals(other._container) &&
                    _port == other._port &&
                    _isSSL == other._isSSL &&
                    _params.equals(other._params));

        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_host, _container, _port, _isSSL, _params);
    }
    
    /**
     * @param uriString
     * @return true if the given string is prefixed by sb:// or sbs://
     */
    public static boolean hasPrefix(String uriString)
    {
        // The test is case-sensitive, and a null argument throws a NullPointerException.
        return uriString.startsWith("sb://") || uriString.startsWith("sbs://");
    }
}
