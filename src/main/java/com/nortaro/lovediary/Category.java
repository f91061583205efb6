package com.nortaro.lovediary;

import java.io.Serializable;

/**
 * A row of the Category table. Backups serialize it.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
}
