// Stand-in for the anti-cheat SDK's callback type, which is not rebuilt here.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
	public interface Callback {
		void OnHackDetected(int code, String info);

		void OnLog(String msg);

		int SendPacket(byte[] buffer);
	}
}
