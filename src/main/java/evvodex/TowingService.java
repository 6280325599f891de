/*
 * Holds one towing service's name, two phone numbers and whether it serves cars and trucks;
 * loadRoadAssistance creates these objects and TowingServiceAdapter reads them to render list
 * rows.
 */
package evvodex;

import java.io.Serializable;

public class TowingService implements Serializable {
	private String name;
	private String tel;
	private String telFree;
	private boolean car;
	private boolean truck;

	public TowingService(String name, String telFree, String tel, boolean car,
			boolean truck) {
		this.name = name;
		this.tel = tel;
		this.telFree = telFree;
		this.car = car;
		this.truck = truck;
	}

	String getName() {
		return name;
	}

	String getTel() {
		return tel;
	}

	String getTelFree() {
		return telFree;
	}

	boolean isCar() {
		return car;
	}

	boolean isTruck() {
		return truck;
	}

}
