/*
 * Holds one snapshot of Wi-Fi and wwan traffic counters, each split by direction into unicast
 * packets, multicast packets and bytes; the constructor sets all twelve to zero.
 */
package com.lannebex.vdc;

class NetStat {
	long wifiUnicastPacketsTx;
	long wifiMulticastPacketsTx;
	long wifiBytesTx;
	long wifiUnicastPacketsRx;
	long wifiMulticastPacketsRx;
	long wifiBytesRx;
	long wwanUnicastPacketsTx;
	long wwanMulticastPacketsTx;
	long wwanBytesTx;
	long wwanUnicastPacketsRx;
	long wwanMulticastPacketsRx;
	long wwanBytesRx;

	NetStat () {
		this.wifiUnicastPacketsTx = 0;
		this.wifiMulticastPacketsTx = 0;
		this.wifiBytesTx = 0;
		this.wifiUnicastPacketsRx = 0;
		this.wifiMulticastPacketsRx = 0;
		this.wifiBytesRx = 0;
		this.wwanUnicastPacketsTx = 0;
		this.wwanMulticastPacketsTx = 0;
		this.wwanBytesTx = 0;
		this.wwanUnicastPacketsRx = 0;
		this.wwanMulticastPacketsRx = 0;
		this.wwanBytesRx = 0;
	}

}
