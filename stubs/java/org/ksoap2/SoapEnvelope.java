package org.ksoap2;

/**
 * Stand-in for the ksoap2 client's envelope (no reachable registry serves ksoap2): the SOAP
 * version constant and the envelope namespace that the serialization envelope writes and reads.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
