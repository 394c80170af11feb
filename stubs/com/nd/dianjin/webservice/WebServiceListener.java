/* Stand-in for the DianJin SDK's answer callback (see DianJinPlatform). */
package com.nd.dianjin.webservice;

public interface WebServiceListener<T> {
	void onResponse(int state, T data);
}
