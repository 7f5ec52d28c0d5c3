/*
 * Request "fed-mandate-accept" carrying one boolean accept element, built completely in the
 * constructor; the flag stays readable afterward.
 */
package com.norvefen.globalprotect.bean;

public final class FedMandateAcceptRequest extends XmlRequest {
	
	private boolean accept;
	
	public FedMandateAcceptRequest(boolean accept) {
		super("fed-mandate-accept");
		this.accept = accept;
		
		beginRequest(256);
		addBooleanElement("accept", accept);
		endRequest();
	}

	public boolean isAccept() {
		return accept;
	}

}
