/*
 * Chooses the Admin implementation by URI count: exactly one URI gives XmlRpcAdmin, and any other
 * count, including zero, gives HAAdmin.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

import java.util.List;

class AdminFactory {
    static Admin create(List<StreamBaseURI> _uris) throws StreamBaseException {
        if (_uris.size() == 1) {
            return new XmlRpcAdmin(_uris.get(0));
        }
        return new HAAdmin(_uris);
    }
}
