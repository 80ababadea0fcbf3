/*
 * Holds the list of recommended products, exposed through a getter only.
 */
package cz.galveto.dsl.entities;

import java.util.ArrayList;

public class ResultData {
	private ArrayList<ProductEntry> recommendedProducts;

	public ArrayList<ProductEntry> getRecommendedProducts() {
		return recommendedProducts;
	}
}
