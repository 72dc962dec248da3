/**
 * Any tag the parser does not know (level 0), kept with its name and attributes.
 */
public class GenericElement extends TreeNode {
	public String tagName;
	/**
	 * All attributes of the unknown tag, with none dropped by name.
	 */
	public AttributeTable attributes;
}
