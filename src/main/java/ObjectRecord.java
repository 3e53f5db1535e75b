/**
 * One car record as RecordLoader reads it: brand and model, fifteen 16-bit values and four flags.
 * The first five stats are the ones the car panel shows.
 */
public final class ObjectRecord {
    private String brand;
    private String model;

    /**
     * The four plain values are 16-bit, while the scaled fields below are ints; in the shipped
     * data the first record's firstScaled is 12 * 6554.
     */
    public short firstValue;
    public short secondValue;
    public short thirdValue;
    public short fourthValue;
    public int firstScaled;
    public int secondScaled;
    public int thirdScaled;
    public int fourthScaled;
    public short acceleration;
    public short handling;
    public short topSpeed;
    public short weight;
    public short power;
    public short sixthStat;
    public short seventhStat;
    public byte firstFlag;
    public byte secondFlag;
    public byte thirdFlag;
    public byte fourthFlag;

    public final void setBrand(String brand) {
        this.brand = brand;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final String getBrand() {
        return brand;
    }

    public final String getModel() {
        return model;
    }

    /**
     * Builds a separate record with every field carried over, so a caller can change its copy's
     * stats without touching the source; brand and model are shared String references. A field
     * added to this class must also be copied here, or copies will hold its default.
     */
    public final ObjectRecord copy() {
        ObjectRecord r = new ObjectRecord();
        r.brand = brand;
        r.model = model;
        r.firstValue = firstValue;
        r.secondValue = secondValue;
        r.thirdValue = thirdValue;
        r.fourthValue = fourthValue;
        r.firstScaled = firstScaled;
        r.secondScaled = secondScaled;
        r.thirdScaled = thirdScaled;
        r.fourthScaled = fourthScaled;
        r.acceleration = acceleration;
        r.handling = handling;
        r.topSpeed = topSpeed;
        r.weight = weight;
        r.power = power;
        r.sixthStat = sixthStat;
        r.seventhStat = seventhStat;
        r.firstFlag = firstFlag;
        r.secondFlag = secondFlag;
        r.thirdFlag = thirdFlag;
        r.fourthFlag = fourthFlag;
        return r;
    }
}
