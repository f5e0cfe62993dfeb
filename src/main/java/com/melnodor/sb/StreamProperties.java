package com.melnodor.sb;

import com.google.common.base.Strings;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds information about a StreamBase Stream.
 */
public final class StreamProperties implements Serializable {
    /** Name of the stream. */
    private String _name;
    /** Name of container. */
    private String _containerName;

    /** Cache of our hash -- the hash should never change after construction. */
    private final ByteString _hash;

    /**
     * Cache of the int hash code derived from _hash -- the hash should never change after
     * construction.
     */
    private int _intHash;

    /** Schema for this stream. */
    private Schema _schema;

    /**
     * Path for the stream.
     */
    private final Path _path;

    /** Flag set when this stream is an input stream of the module. */
    private final boolean _isInputStream;

    /** Flag set when this stream is an output stream of the module. */
    private final boolean _isOutputStream;

    /**
     * Strategy used to transform capture data.
     */
    private final CaptureTransformStrategy _strategy;

    /**
     * Length in bytes of a stream UUID.
     */
    public static final int UUID_LENGTH = 16;

    /**
     * Construct a StreamProperties from <code>a_element</code>.
     *
     * @param a_element the XML element to be used.
     * @throws StreamBaseException if <code>a_element</code> is not a properly structured
     * &lt;stream&gt; element.
     */
    public StreamProperties(Element a_element) throws StreamBaseException {
        // Schemas read this way use the byte order of the running machine.
        this(a_element, ByteOrder.nativeOrder());
    }

    StreamProperties(Element a_element, ByteOrder a_order) throws StreamBaseException {
        // Rejects any element that is not a stream element before any attribute is read.
        Xml.expectTag(a_element, "stream");
        _path = new Path(Xml.attribute(a_element, "name", Xml.NOT_REQUIRED));
        // Must run after _path is set. It fills _name and _containerName and throws for an invalid
        // container name.
        setupName();
        Schema s = null;
        for (Element e : Util.iter(Xml.elements(a_element, "schema"))) {
            // A second schema child is an error. No schema child is an error too.
            if (s != null) {
                throw new StreamBaseException("Expected exactly one <schema> tag within <stream>");
            }
            s = new Schema(e, a_order);
        }
        if (s == null) {
            throw new StreamBaseException("Expected exactly one <schema> tag within <stream>");
        }
        _schema = s;
        _isInputStream = Xml.booleanAttribute(a_element, "input", false);
        _isOutputStream = Xml.booleanAttribute(a_element, "output", false);
        // FLATTEN is the default. This matches as_xml, which omits the attribute for FLATTEN.
        _strategy = Util.extractEnum(CaptureTransformStrategy.class,
                Xml.attribute(a_element, "capture-transform-strategy"),
                CaptureTransformStrategy.FLATTEN);
        // A stored uuid is used as the hash as it stands, so a round trip through as_xml keeps the
        // same identity. Only an absent or empty uuid triggers buildHash. That must come last,
        // because it reads the path, schema and strategy.
        String uuid = a_element.getAttribute("uuid");
        _hash = Util.isEmpty(uuid) ? buildHash() : new ByteString(uuid);
    }

    /**
     * Construct a StreamProperties from <code>a_xmlString</code>.
     *
     * @param a_xmlString a string from which to create an XML document that then is used to create
     * this object.
     * @param a_order the ByteOrder
     * @throws StreamBaseException if <code>a_xml</code> is not a properly structured &lt;stream&gt;
     * element.
     */
    StreamProperties(String a_xmlString, ByteOrder a_order) throws StreamBaseException {
        this(Xml.parseString(a_xmlString).getDocumentElement(), a_order);
    }

    /**
     * Construct a StreamProperties from <code>a_xmlString</code>.
     *
     * @param a_xmlString a string from which to create an XML document that then is used to create
     * this object.
     * @throws StreamBaseException if <code>a_xml</code> is not a properly structured &lt;stream&gt;
     * element.
     */
    public StreamProperties(String a_xmlString) throws StreamBaseException {
        this(Xml.parseString(a_xmlString).getDocumentElement(), ByteOrder.nativeOrder());
    }

    /**
     * Construct a StreamProperties from <code>a_name</code>, <code>a_schema</code>,
     * <code>a_isInputStream</code> and <code>a_isOutputStream</code>.
     *
     * @param a_name the path name for this stream; null is treated as empty.
     * @param a_schema the schema for this stream.
     * @param a_isInputStream if <tt>true</tt>, the stream is an input stream for the module.
     * @param a_isOutputStream if <tt>true</tt>, the stream is an output stream for the module.
     * @param cts Capture transform strategy used to transform capture data.
     * @throws StreamBaseException if the container name derived from <code>a_name</code> is
     * invalid
     */
    public StreamProperties(String a_name, Schema a_schema, boolean a_isInputStream,
                            boolean a_isOutputStream, CaptureTransformStrategy cts)
                            throws StreamBaseException {
        this(new Path(Strings.nullToEmpty(a_name)), a_schema, a_isInputStream, a_isOutputStream,
             cts);
    }

    /**
     * Construct a StreamProperties from <code>a_path</code>, <code>a_schema</code>,
     * <code>a_isInputStream</code> and <code>a_isOutputStream</code>.
     *
     * @param a_path the path for this stream.
     * @param a_schema the schema for this stream.
     * @param a_isInputStream if <tt>true</tt>, the stream is an input stream for the module.
     * @param a_isOutputStream if <tt>true</tt>, the stream is an output stream for the module.
     * @param strategy Capture transform strategy used to transform capture data.
     * @throws StreamBaseException if the container name derived from <code>a_path</code> is
     * invalid
     */
    public StreamProperties(Path a_path, Schema a_schema, boolean a_isInputStream,
                            boolean a_isOutputStream, CaptureTransformStrategy strategy)
                            throws StreamBaseException {
        // strategy must be non-null, because buildHash and as_xml compare it with FLATTEN and call
        // toString on it.
        assert (strategy != null);

        _path = a_path;
        setupName();
        _schema = a_schema;
        _isInputStream = a_isInputStream;
        _isOutputStream = a_isOutputStream;
        _strategy = strategy;

        // Computed last because it reads the path, schema and strategy set above.
        _hash = buildHash();
    }

    /**
     * Handle the common name setup logic, shared between the XML document based constructor and the
     * path based construtor.
     *
     * @throws StreamBaseException if the name is invalid
     */
    private void setupName() throws StreamBaseException {
        // An empty path gives an empty name and container. One component gives that name and no
        // container. With more components, the first is the container and the last is the name,
        // and middle components go into neither field.
        if (_path.isEmpty()) {
            _name = "";
            _containerName = "";
        } else {
            if (_path.isSingleComponent()) {
                _name = _path.toString();
                _containerName = "";
            } else {
                _name = _path.getLastComponent();
                _containerName = _path.getFirstComponent();
            }
            // Only a non-empty container name is validated, so single-component paths skip this
            // check.
            if (_containerName.length() > 0 && !Util.isValidIdentifier(_containerName)) {
                throw new StreamBaseException(Msg.format("StreamProperties container name \"{0}\" "
                                                         + "generated from \"{1}\" is invalid",
                                                         _containerName, _path));

            }
        }
    }

    /**
     * Returns the qualified name of the stream
     *
     * @return the qualified name of the stream
     */
    public String getQualifiedName() {
        return _path.toString();
    }

    /**
     * Returns the unqualified name of the stream
     *
     * @return the unqualified name of the stream
     */
    public String getName() {
        return _name;
    }

    /**
     * Return the name of the container for this stream. If no container exists for this name the
     * empty string is returned.
     *
     * @return the container's name
     */
    public String getContainerName() {
        return _containerName;
    }

    /**
     * Return the fully qualified path for this stream.
     *
     * @return the path for this stream.
     */
    public Path getPath() {
        return _path;
    }

    /**
     * Return the path for this stream without its first component.
     *
     * @return the path of this stream within it's module.
     */
    public Path getModulePath() {
        return _path.getAllButFirstComponent();
    }

    /**
     * Return the path of this stream without its first component, as a string.
     *
     * @return the module qualified name
     */
    public String getModuleQualifiedName() {
        return getModulePath().toString();
    }

    /**
     * Returns the schema associated with this stream.
     *
     * @return the schema associated with this stream.
     */
    public Schema getSchema() {
        return _schema;
    }

    /**
     * Returns this Stream's hash code.
     *
     * @return a 16-byte hash code that uniquely identifies this stream.
     */
    public byte[] getHash() {
        return _hash.getBytes();
    }

    /**
     * Returns this Stream's hash code, as a ByteString
     *
     * @return this Stream's hash, as a ByteString
     */
    public ByteString getHashObject() {
        return _hash;
    }

    @Override
    public String toString() {
        return _path + ": " + _schema.toStringWithFields();
    }

    /**
     * Returns a more human readable string describing this Stream.
     *
     * @return this StreamProperties in a human-readable form.
     * @internal
     */
    public String toHumanString() {
        return MessageFormat.format("{0} - {1}\n{2}", _path, _strategy, _schema.toHumanString());
    }

    /**
     * Returns an XML representation of this StreamProperties
     *
     * @return an XML representation of this StreamProperties.
     */
    public Document as_xml() {
        return as_xml(true);
    }

    /**
     * Returns an XML representation of this StreamProperties
     *
     * @return an XML representation of this StreamProperties.
     */
    public Document as_xml(boolean addUUID) {
        Document d = Xml.newDocument();
        this.as_xml(d, addUUID);
        return d;
    }

    /**
     * Adds an XML &lt;stream&gt; element to <tt>a_parent</tt> that contains the properties of this
     * StreamProperties object.
     *
     * @param a_parent the parent to which this StreamProperties object is added as a &lt;stream&gt;
     * element.
     */
    public void as_xml(Node a_parent) {
        as_xml(a_parent, true);
    }

    /**
     * Adds an XML &lt;stream&gt; element to <tt>a_parent</tt> that contains the properties of this
     * StreamProperties object.
     *
     * @param a_parent the parent to which this StreamProperties object is added as a &lt;stream&gt;
     * element.
     */
    public void as_xml(Node a_parent, boolean addUUID) {
        Element stream = Xml.addElement(a_parent, "stream");
        stream.setAttribute("name", _path.toString());
        // With addUUID false the uuid is left out, so whoever reads this XML back recomputes the
        // hash from path, schema and strategy.
        if (_hash != null && addUUID) {
            stream.setAttribute("uuid", _hash.toString());
        }
        // FLATTEN is left implicit, because the XML constructor falls back to it when the
        // attribute is absent.
        if (_strategy != CaptureTransformStrategy.FLATTEN) {
            stream.setAttribute("capture-transform-strategy", _strategy.toString());
        }
        if (_schema.getName() != null && _schema.getName().length() > 0) {
            stream.setAttribute("schema", _schema.getName());
        }
        if (_isInputStream) {
            stream.setAttribute("input", "true");
        }
        if (_isOutputStream) {
            stream.setAttribute("output", "true");
        }
        // The schema's own XML goes inside the stream element and follows the same uuid choice.
        _schema.as_xml(stream, addUUID);
    }

    /**
     * Create a hash of the content in this object -- use as the key index into the collections
     *
     * @return a 16-byte hash object
     */
    private ByteString buildHash() {
        // Identity is the MD5 of the path string, the schema hash and, for strategies other than
        // FLATTEN, the strategy name. Streams that differ only in their input and output flags get
        // the same hash.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(_path.toString().getBytes());
            md.update(getSchema().getHash());

            // The strategy is only included in the hash when it is not FLATTEN
            if (_strategy != CaptureTransformStrategy.FLATTEN) {
                md.update(_strategy.toString().getBytes());
            }

            // An MD5 digest is exactly 16 bytes, matching UUID_LENGTH.
            byte[] digestBytes = md.digest();
            // Only keep 16 bytes (128 bits) for the hash
            return new ByteString(digestBytes, 0, UUID_LENGTH);
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this is not expected to happen in
            // practice.
            throw new RuntimeException("Unable to calculate schema hash", e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests only on the 16-byte hash, so the input and output flags do not affect it.
        // hashCode is derived from the same bytes to stay consistent.
        return (this == obj) ? true : (obj instanceof StreamProperties)
                ? Arrays.equals(getHash(), ((StreamProperties)obj).getHash()) : false;
    }

    @Override
    public int hashCode() {
        int h;
        // Zero doubles as "not yet computed", so a hash that really is 0 is recomputed on each
        // call, with the same result. Bytes are signed: bytes {1, -1} give 31*1 + (-1) = 30.
        if ((h = _intHash) == 0) {
            // Emulate compositional hash algorithm from String.hashCode()
            byte[] byteHash = getHash();
            for (int i = 0; i < byteHash.length; i++) {
                h = 31 * h + byteHash[i];
            }
            _intHash = h;
        }

        return h;
    }

    /**
     * Replaces the schema of this stream with an equal schema.
     *
     * @param s new schema to replace existing schema
     * @throws StreamBaseException if the schema is not equal to this stream's current schema
     */
    public void replaceInnerSchema(Schema s) throws StreamBaseException {
        // Only a schema equal to the current one is accepted, so the hash built from the old
        // schema stays valid.
        if (!_schema.equals(s)) {
            throw new StreamBaseException(MessageFormat.format("Cannot replace schema {0} with {1}",
                                                               _schema, s));
        }
        _schema = s;
    }

    /**
     * Indicates if this stream is an input stream of the module.
     *
     * @return a boolean indicating if this stream is an input stream of the module
     */
    public boolean isInputStream() {
        return _isInputStream;
    }

    /**
     * Indicates if this stream is an output stream of the module.
     *
     * @return a boolean indicating if this stream is an output stream of the module
     */
    public boolean isOutputStream() {
        return _isOutputStream;
    }

    /**
     * Retrieve this stream's CaptureTransformStrategy
     *
     * @return StreamProperties' CaptureTransformStrategy
     */
    public CaptureTransformStrategy getCaptureTransformStrategy() {
        return _strategy;
    }
}
