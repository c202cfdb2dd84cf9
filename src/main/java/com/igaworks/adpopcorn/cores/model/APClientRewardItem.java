package com.igaworks.adpopcorn.cores.model;

/**
 * A pending client reward: the app grants quantity of name, then reports rewardKey back through
 * didGiveRewardItem.
 */
public class APClientRewardItem {

	private String rewardKey;
	private String name;
	private int quantity;

	public APClientRewardItem(String rewardKey, String name, int quantity) {
		this.rewardKey = rewardKey;
		this.name = name;
		this.quantity = quantity;
	}

	public String getRewardKey() {
		return this.rewardKey;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * This is 0 when the server's item has no usable Quantity, because the parser reads it with
	 * optInt.
	 */
	public int getQuantity() {
		return this.quantity;
	}
}
