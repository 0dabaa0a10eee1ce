/*
 * Test entity that extends PersistentableDAO, so an instance can save and delete itself through
 * the factory the tests register. It holds a string id, a name, a quantity, a date and a Category
 * reference; any of these can be null, which lets the filter tests check null and not-null
 * conditions.
 */
package com.peldedor.commons.dao.hibernate;

import com.peldedor.commons.dao.PersistentableDAO;

import java.util.Date;

/**
 * Test entity, as an application writes one.
 */
public class Item extends PersistentableDAO {

	private String id;
	private String name;
	private Integer qty;
	private Date created;
	private Category category;

	public Item() {
	}

	public Item( String id, String name, Integer qty, Date created, Category category ) {
		this.id = id;
		this.name = name;
		this.qty = qty;
		this.created = created;
		this.category = category;
	}

	public String getId() { return id; }
	public void setId( String id ) { this.id = id; }
	public String getName() { return name; }
	public void setName( String name ) { this.name = name; }
	public Integer getQty() { return qty; }
	public void setQty( Integer qty ) { this.qty = qty; }
	public Date getCreated() { return created; }
	public void setCreated( Date created ) { this.created = created; }
	public Category getCategory() { return category; }
	public void setCategory( Category category ) { this.category = category; }
}
