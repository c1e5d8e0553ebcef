/* Stand-in for Google Play services' Person: a player's id, display name and image url. */
package com.google.android.gms.plus.model.people;

public class Person
{
	private final String id, displayName;
	private final Image image;

	public Person(String id, String displayName, String imageUrl)
	{
		this.id = id;
		this.displayName = displayName;
		this.image = new Image(imageUrl);
	}

	public String getId() { return id; }

	public String getDisplayName() { return displayName; }

	public Image getImage() { return image; }

	public static class Image
	{
		private final String url;

		Image(String url) { this.url = url; }

		public String getUrl() { return url; }
	}
}
