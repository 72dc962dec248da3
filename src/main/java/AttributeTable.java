/**
 * Stores a growable list of five-string records in one flat array, with record i in slots 5*i to
 * 5*i+4. add grows the array through ensureCapacity before writing, and count tracks how many
 * records are filled. getTitle and getValue read slots 1 and 4 and return null for an index
 * outside 0..count-1, while setValue writes slot 4 and throws ArrayIndexOutOfBoundsException for
 * such an index.
 */
public class AttributeTable
{
    int count;
    String[] data;

    public AttributeTable()
    {
        this.count = 0;
        this.data = null;
    }

    public int size()
    {
        return this.count;
    }

    public String getTitle(int index)
    {
        return index >= 0 && index < this.count ? this.data[index * 5 + 1] : null;
    }

    public String getValue(int index)
    {
        return index >= 0 && index < this.count ? this.data[index * 5 + 4] : null;
    }

    public void add(String field0, String field1, String field2, String field3, String field4)
    {
        this.ensureCapacity(this.count + 1);
        this.data[this.count * 5] = field0;
        this.data[this.count * 5 + 1] = field1;
        this.data[this.count * 5 + 2] = field2;
        this.data[this.count * 5 + 3] = field3;
        this.data[this.count * 5 + 4] = field4;
        ++this.count;
    }

    public void setValue(int index, String value)
    {
        if (index >= 0 && index < this.count)
        {
            this.data[index * 5 + 4] = value;
        }
        else
        {
            this.throwIllegalIndex(index);
        }
    }

    /**
     * Grows only when entries*5 slots do not fit, starting from 25 slots or from the current
     * length and doubling; for example a sixth record needs 30 slots, so 25 becomes 50. Only the
     * count*5 filled slots are copied across.
     */
    private void ensureCapacity(int entries)
    {
        if (entries <= 0)
        {
            return;
        }

        int capacity = 25;

        if (this.data != null && this.data.length != 0)
        {
            if (this.data.length >= entries * 5)
            {
                return;
            }

            capacity = this.data.length;
        }

        while (capacity < entries * 5)
        {
            capacity *= 2;
        }

        String[] grown = new String[capacity];

        if (this.count > 0)
        {
            System.arraycopy(this.data, 0, grown, 0, this.count * 5);
        }

        this.data = grown;
    }

    private void throwIllegalIndex(int index)
    {
        String message = "Attempt to modify attribute at illegal index: " + index;
        throw new ArrayIndexOutOfBoundsException(message);
    }
}
