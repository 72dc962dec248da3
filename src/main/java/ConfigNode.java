/**
 * The card element (level 201): value is the title, key the id, type the onenterforward URL,
 * description the onenterbackward URL and defaultValue the ontimer URL.
 */
public class ConfigNode extends TreeNode {
	/**
	 * Fields left unset stay null, as Java defaults them.
	 */
	public String value;
	public String key;
	public String type;
	public String description;
	public String defaultValue;
}
