package com.solralix.moneytree.db.entity;

import com.solralix.moneytree.entity.AddressInfo;

/**
 * A region row as AddressRunableRequest fills it for DBAddressManager to store: the same bean as
 * AddressInfo.
 */
public class DBAddress extends AddressInfo {
}
