package cz.galveto.dsl.entities;

/**
 * One recommended product, filled by Gson. All values are shown as given; url is null when the
 * product has no link.
 */
public class ProductEntry {
	private String name;
	private String speed;
	private String price;
	private String url;

	public String getName() {
		return name;
	}

	public String getSpeed() {
		return speed;
	}

	public String getPrice() {
		return price;
	}

	public String getUrl() {
		return url;
	}
}
