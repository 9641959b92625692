package com.jallaza.ssremotec.util.tinacbilling;

/**
 * Information about a billing item.
 */
public interface IItemInfo {

  /**
   * Each implementation decides this; the interface exposes no other item data.
   */
  public boolean isBillable();
}
