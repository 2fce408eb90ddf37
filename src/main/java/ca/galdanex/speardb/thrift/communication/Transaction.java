/*
 * Holds one transaction record for Thrift transport: a long id, a start site string, a
 * string-to-long map labelled VTS, an optional map from string keys to lists of Update structs,
 * and an optional sequence number. Callers fill it through chained setters, the put helpers or the
 * public fields. read and write then pick a serializer by the protocol's scheme class. The
 * standard scheme writes tagged fields and skips unknown ones; the tuple scheme writes the
 * required fields in a fixed order, then a two-bit mask for the optional ones. Presence of the two
 * long fields lives in a shared bit byte, and presence of the other fields comes from non-null
 * references. Java serialization is routed through the compact protocol.
 */
package ca.galdanex.speardb.thrift.communication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

@SuppressWarnings({"all", "unchecked", "serial"})
public class Transaction implements TBase<Transaction, Transaction._Fields>, Serializable, Cloneable, Comparable<Transaction> {
    // Struct name written by the standard scheme's writeStructBegin. Each descriptor below pairs a
    // field name with its wire type and with the numeric id that findByThriftId and the read
    // switch match on.
    private static final TStruct STRUCT_DESC = new TStruct("Transaction");

    private static final TField TX_ID_FIELD_DESC = new TField("txId", TType.I64, (short)1);
    private static final TField START_SITE_FIELD_DESC = new TField("startSite", TType.STRING, (short)2);
    // startVTS and updates both go on the wire as MAP; the key and value types of each map are
    // given separately when its map header is written.
    private static final TField START_VTS_FIELD_DESC = new TField("startVTS", TType.MAP, (short)3);
    private static final TField UPDATES_FIELD_DESC = new TField("updates", TType.MAP, (short)4);
    private static final TField SEQNO_FIELD_DESC = new TField("seqno", TType.I64, (short)5);

    // Maps each scheme class to its factory; read and write look up the entry for the protocol's
    // getScheme(), and only these two scheme classes have an entry.
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<>();
    static {
        schemes.put(StandardScheme.class, new TransactionStandardSchemeFactory());
        schemes.put(TupleScheme.class, new TransactionTupleSchemeFactory());
    }

    // Assigning txId or seqno directly leaves the presence bits untouched, so isSetTxId and
    // isSetSeqno stay as they were until the matching setter or setXxxIsSet is called.
    public long txId; // required
    public String startSite; // required
    // Null means absent; a non-null map, even an empty one, counts as present.
    public Map<String,Long> startVTS; // required
    // Absent when null; when present, each string key maps to a whole list of Update structs.
    public Map<String,List<Update>> updates; // optional
    // Defaults to 0 from the no-arg constructor but counts as absent until the SEQNO bit is set,
    // so a value assigned directly is not written by either scheme.
    public long seqno; // optional

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements TFieldIdEnum {
        TX_ID((short)1, "txId"),
        START_SITE((short)2, "startSite"),
        START_VTS((short)3, "startVTS"),
        UPDATES((short)4, "updates"),
        SEQNO((short)5, "seqno");

        /**
         * Filled once from every constant's field name, so findByName("seqno") returns SEQNO,
         * while an unknown or differently cased name returns null.
         */
        private static final Map<String, _Fields> byName = new HashMap<>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Matches the numeric ids used in the field descriptors; any other id falls to default
            // and yields null.
            switch(fieldId) {
                case 1: // TX_ID
                    return TX_ID;
                case 2: // START_SITE
                    return START_SITE;
                case 3: // START_VTS
                    return START_VTS;
                case 4: // UPDATES
                    return UPDATES;
                case 5: // SEQNO
                    return SEQNO;
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            }
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            // Looks up the static name table filled when the enum loads.
            return byName.get(name);
        }

        private final short _thriftId;
        private final String _fieldName;

        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return _thriftId;
        }

        public String getFieldName() {
            return _fieldName;
        }
    }

    // isset id assignments
    private static final int __TXID_ISSET_ID = 0;
    private static final int __SEQNO_ISSET_ID = 1;
    // Bit 0 records txId and bit 1 records seqno. For example, after setTxId and setSeqno the byte
    // is 0b11 = 3, and unsetTxId clears it to 2. The other fields need no bit because null already
    // marks them absent.
    private byte __isset_bitfield = 0;
    // Names the two optional fields; the other three are marked REQUIRED in the metadata below.
    private static final _Fields optionals[] = {_Fields.UPDATES,_Fields.SEQNO};
    public static final Map<_Fields, FieldMetaData> metaDataMap;
    static {
        // Built once when the class loads, then wrapped read-only, so lookups by _Fields constant
        // give each field's name, requirement and type.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
        tmpMap.put(_Fields.TX_ID, new FieldMetaData("txId", TFieldRequirementType.REQUIRED,
            new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.START_SITE, new FieldMetaData("startSite", TFieldRequirementType.REQUIRED,
            new FieldValueMetaData(TType.STRING)));
        // VTS is a type label carried in metadata only; the wire type stays MAP.
        tmpMap.put(_Fields.START_VTS, new FieldMetaData("startVTS", TFieldRequirementType.REQUIRED,
            new FieldValueMetaData(TType.MAP,"VTS")));
        // The nesting records the full type: a map with string keys whose values are lists of
        // Update structs.
        tmpMap.put(_Fields.UPDATES, new FieldMetaData("updates", TFieldRequirementType.OPTIONAL,
            new MapMetaData(TType.MAP,
                    new FieldValueMetaData(TType.STRING),
                            new ListMetaData(TType.LIST,
                                    new StructMetaData(TType.STRUCT, ca.galdanex.speardb.thrift.communication.Update.class)))));
        tmpMap.put(_Fields.SEQNO, new FieldMetaData("seqno", TFieldRequirementType.OPTIONAL,
            new FieldValueMetaData(TType.I64)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registering the map lets generic Thrift code fetch this metadata by class through
        // FieldMetaData.
        FieldMetaData.addStructMetaDataMap(Transaction.class, metaDataMap);
    }

    // Only seqno gets an explicit value here; no presence bit is set, so a fresh instance reports
    // every field unset.
    public Transaction() {
        this.seqno = (long) 0;

    }

    // Sets the three required fields. Only txId needs an explicit presence bit, since startSite
    // and startVTS count as present once non-null. Passing null for either leaves it absent, and
    // validate then rejects the struct on a standard write.
    public Transaction(
        long txId,
        String startSite,
        Map<String,Long> startVTS)
    {
        this();
        this.txId = txId;
        setTxIdIsSet(true);
        this.startSite = startSite;
        this.startVTS = startVTS;
    }

    /**
     * Copies <i>other</i>; the updates are deep-copied, startVTS is shared.
     */
    public Transaction(Transaction other) {
        // Copying the byte carries both presence bits across at once, so txId and seqno keep
        // other's set or unset state even though their values are copied unconditionally below.
        __isset_bitfield = other.__isset_bitfield;
        this.txId = other.txId;
        if (other.isSetStartSite()) {
            this.startSite = other.startSite;
        }
        if (other.isSetStartVTS()) {
            this.startVTS = other.startVTS;
        }
        if (other.isSetUpdates()) {
            // A new map and new lists are built, and each element comes from Update's copy
            // constructor, so adding to or removing from a list in the copy does not change
            // other's lists. The string keys are immutable and reused as they are.
            Map<String,List<Update>> __this__updates = new HashMap<>(other.updates.size());
            for (Map.Entry<String, List<Update>> other_element : other.updates.entrySet()) {

                String other_element_key = other_element.getKey();
                List<Update> other_element_value = other_element.getValue();

                String __this__updates_copy_key = other_element_key;

                // Each new list is presized to the source list's length.
                List<Update> __this__updates_copy_value = new ArrayList<>(other_element_value.size());
                for (Update other_element_value_element : other_element_value) {
                    __this__updates_copy_value.add(new Update(other_element_value_element));
                }

                __this__updates.put(__this__updates_copy_key, __this__updates_copy_value);
            }
            this.updates = __this__updates;
        }
        this.seqno = other.seqno;
    }

    // Gives the same result as the copy constructor, including the shared startVTS map.
    public Transaction deepCopy() {
        return new Transaction(this);
    }

    @Override
    public void clear() {
        // Returns every field to the no-arg constructor's state: both bits are cleared and the
        // reference fields are nulled, so validate fails until startSite and startVTS are set
        // again.
        setTxIdIsSet(false);
        this.txId = 0;
        this.startSite = null;
        this.startVTS = null;
        this.updates = null;
        setSeqnoIsSet(false);
        this.seqno = (long) 0;

    }

    public long getTxId() {
        return this.txId;
    }

    // Returns this so calls can be chained, for example new Transaction().setTxId(7).setSeqno(3).
    public Transaction setTxId(long txId) {
        this.txId = txId;
        setTxIdIsSet(true);
        return this;
    }

    // Clears only the bit, and the old value stays in txId. equals, hashCode and both writers
    // still use that value, while isSetTxId, compareTo and toString's neighbours see presence only
    // through the bit.
    public void unsetTxId() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TXID_ISSET_ID);
    }

    /** Returns true if field txId is set (has been assigned a value) and false otherwise */
    public boolean isSetTxId() {
        return EncodingUtils.testBit(__isset_bitfield, __TXID_ISSET_ID);
    }

    public void setTxIdIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TXID_ISSET_ID, value);
    }

    public String getStartSite() {
        return this.startSite;
    }

    public Transaction setStartSite(String startSite) {
        this.startSite = startSite;
        return this;
    }

    // Nulling the reference is the whole unset step; this field has no bit.
    public void unsetStartSite() {
        this.startSite = null;
    }

    /** Returns true if field startSite is set (has been assigned a value) and false otherwise */
    public boolean isSetStartSite() {
        return this.startSite != null;
    }

    // Only false has an effect, and it nulls startSite. Passing true does nothing, because
    // presence here follows from the reference.
    public void setStartSiteIsSet(boolean value) {
        if (!value) {
            this.startSite = null;
        }
    }

    // Returns 0 both when the map is absent and when it is empty; isSetStartVTS tells the two
    // apart.
    public int getStartVTSSize() {
        return (this.startVTS == null) ? 0 : this.startVTS.size();
    }

    // Creates a HashMap on first use, which also makes the field count as present. The long is
    // boxed when stored, and a repeated key replaces its earlier value.
    public void putToStartVTS(String key, long val) {
        if (this.startVTS == null) {
            this.startVTS = new HashMap<>();
        }
        this.startVTS.put(key, val);
    }

    // Returns the live map, so changes made through it change this struct.
    public Map<String,Long> getStartVTS() {
        return this.startVTS;
    }

    // Stores the caller's map itself, so the caller's later changes show through here; null makes
    // the field absent.
    public Transaction setStartVTS(Map<String,Long> startVTS) {
        this.startVTS = startVTS;
        return this;
    }

    public void unsetStartVTS() {
        this.startVTS = null;
    }

    /** Returns true if field startVTS is set (has been assigned a value) and false otherwise */
    public boolean isSetStartVTS() {
        return this.startVTS != null;
    }

    public void setStartVTSIsSet(boolean value) {
        if (!value) {
            this.startVTS = null;
        }
    }

    public int getUpdatesSize() {
        return (this.updates == null) ? 0 : this.updates.size();
    }

    // Creates the map lazily, as putToStartVTS does. The list is stored by reference, and an
    // existing key has its whole list replaced rather than appended to.
    public void putToUpdates(String key, List<Update> val) {
        if (this.updates == null) {
            this.updates = new HashMap<>();
        }
        this.updates.put(key, val);
    }

    public Map<String,List<Update>> getUpdates() {
        return this.updates;
    }

    public Transaction setUpdates(Map<String,List<Update>> updates) {
        this.updates = updates;
        return this;
    }

    public void unsetUpdates() {
        this.updates = null;
    }

    /** Returns true if field updates is set (has been assigned a value) and false otherwise */
    public boolean isSetUpdates() {
        return this.updates != null;
    }

    // As with the other reference fields, true is a no-op and false nulls the map.
    public void setUpdatesIsSet(boolean value) {
        if (!value) {
            this.updates = null;
        }
    }

    public long getSeqno() {
        return this.seqno;
    }

    // Sets the bit so both writers emit the value, even when it is 0.
    public Transaction setSeqno(long seqno) {
        this.seqno = seqno;
        setSeqnoIsSet(true);
        return this;
    }

    // Clears only the bit; seqno keeps its value, but neither writer emits it, and equals,
    // hashCode and compareTo treat it as absent.
    public void unsetSeqno() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SEQNO_ISSET_ID);
    }

    /** Returns true if field seqno is set (has been assigned a value) and false otherwise */
    public boolean isSetSeqno() {
        return EncodingUtils.testBit(__isset_bitfield, __SEQNO_ISSET_ID);
    }

    public void setSeqnoIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SEQNO_ISSET_ID, value);
    }

    // Generic setter keyed by field: null unsets the field, and any other value is cast to the
    // field's type. A value of the wrong type, such as an Integer for a long field, throws
    // ClassCastException when the cast runs.
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
            case TX_ID:
                if (value == null) {
                    unsetTxId();
                } else {
                    setTxId((Long)value);
                }
                break;

            case START_SITE:
                if (value == null) {
                    unsetStartSite();
                } else {
                    setStartSite((String)value);
                }
                break;

            case START_VTS:
                if (value == null) {
                    unsetStartVTS();
                } else {
                    setStartVTS((Map<String,Long>)value);
                }
                break;

            case UPDATES:
                if (value == null) {
                    unsetUpdates();
                } else {
                    setUpdates((Map<String,List<Update>>)value);
                }
                break;

            case SEQNO:
                if (value == null) {
                    unsetSeqno();
                } else {
                    setSeqno((Long)value);
                }
                break;

        }
    }

    // The long fields come back boxed, and are returned even when their bit is clear; the
    // reference fields return null when absent. The trailing throw is reached only for a constant
    // the switch does not cover.
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case TX_ID:
                return getTxId();

            case START_SITE:
                return getStartSite();

            case START_VTS:
                return getStartVTS();

            case UPDATES:
                return getUpdates();

            case SEQNO:
                return getSeqno();

        }
        throw new IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    public boolean isSet(_Fields field) {
        // Null is rejected up front; otherwise the answer comes from the same per-field checks
        // that the serializers use.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
            case TX_ID:
                return isSetTxId();
            case START_SITE:
                return isSetStartSite();
            case START_VTS:
                return isSetStartVTS();
            case UPDATES:
                return isSetUpdates();
            case SEQNO:
                return isSetSeqno();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        // Anything that is not a Transaction, null included, is unequal; Transactions go to the
        // typed overload.
        if (that == null)
            return false;
        if (that instanceof Transaction)
            return this.equals((Transaction)that);
        return false;
    }

    // Compares field by field and returns false at the first difference. txId is always treated as
    // present, so its values are compared even when its bit is clear. For the other fields, both
    // sides must agree on presence before their values are compared, and the maps use Map.equals,
    // which in turn relies on Update's equals for the nested lists.
    public boolean equals(Transaction that) {
        if (that == null)
            return false;

        boolean this_present_txId = true;
        boolean that_present_txId = true;
        if (this_present_txId || that_present_txId) {
            if (!(this_present_txId && that_present_txId))
                return false;
            if (this.txId != that.txId)
                return false;
        }

        boolean this_present_startSite = true && this.isSetStartSite();
        boolean that_present_startSite = true && that.isSetStartSite();
        if (this_present_startSite || that_present_startSite) {
            if (!(this_present_startSite && that_present_startSite))
                return false;
            if (!this.startSite.equals(that.startSite))
                return false;
        }

        boolean this_present_startVTS = true && this.isSetStartVTS();
        boolean that_present_startVTS = true && that.isSetStartVTS();
        if (this_present_startVTS || that_present_startVTS) {
            if (!(this_present_startVTS && that_present_startVTS))
                return false;
            if (!this.startVTS.equals(that.startVTS))
                return false;
        }

        boolean this_present_updates = true && this.isSetUpdates();
        boolean that_present_updates = true && that.isSetUpdates();
        if (this_present_updates || that_present_updates) {
            if (!(this_present_updates && that_present_updates))
                return false;
            if (!this.updates.equals(that.updates))
                return false;
        }

        boolean this_present_seqno = true && this.isSetSeqno();
        boolean that_present_seqno = true && that.isSetSeqno();
        if (this_present_seqno || that_present_seqno) {
            if (!(this_present_seqno && that_present_seqno))
                return false;
            if (this.seqno != that.seqno)
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Builds a list of presence flags and values that mirrors equals, so equal objects give
        // equal lists. For example, with txId 5, startSite "a", an empty startVTS and no optional
        // fields, the list is [true, 5, true, "a", true, {}, false, false], and its List.hashCode
        // is returned.
        List<Object> list = new ArrayList<>();

        boolean present_txId = true;
        list.add(present_txId);
        if (present_txId)
            list.add(txId);

        boolean present_startSite = true && (isSetStartSite());
        list.add(present_startSite);
        if (present_startSite)
            list.add(startSite);

        boolean present_startVTS = true && (isSetStartVTS());
        list.add(present_startVTS);
        if (present_startVTS)
            list.add(startVTS);

        boolean present_updates = true && (isSetUpdates());
        list.add(present_updates);
        if (present_updates)
            list.add(updates);

        boolean present_seqno = true && (isSetSeqno());
        list.add(present_seqno);
        if (present_seqno)
            list.add(seqno);

        return list.hashCode();
    }

    @Override
    public int compareTo(Transaction other) {
        // Objects of different runtime classes are ordered by class name.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        // Each field sorts first by presence, with unset before set because Boolean false orders
        // before true, and then by value through TBaseHelper. The first nonzero result decides, so
        // txId outranks startSite, and so on down to seqno.
        lastComparison = Boolean.valueOf(isSetTxId()).compareTo(other.isSetTxId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTxId()) {
            lastComparison = TBaseHelper.compareTo(this.txId, other.txId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetStartSite()).compareTo(other.isSetStartSite());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetStartSite()) {
            lastComparison = TBaseHelper.compareTo(this.startSite, other.startSite);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetStartVTS()).compareTo(other.isSetStartVTS());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetStartVTS()) {
            lastComparison = TBaseHelper.compareTo(this.startVTS, other.startVTS);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetUpdates()).compareTo(other.isSetUpdates());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetUpdates()) {
            lastComparison = TBaseHelper.compareTo(this.updates, other.updates);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSeqno()).compareTo(other.isSetSeqno());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSeqno()) {
            lastComparison = TBaseHelper.compareTo(this.seqno, other.seqno);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    // Delegates to the id lookup and returns null for unknown ids.
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    // Dispatches on the protocol's scheme class to the tagged-field or the fixed-layout reader;
    // both fill this object in place.
    public void read(TProtocol iprot) throws TException {
        schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
        schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    @Override
    public String toString() {
        // txId, startSite and startVTS are always printed, with null shown as null, while updates
        // and seqno appear only when set. For example: Transaction(txId:1, startSite:s,
        // startVTS:{}).
        StringBuilder sb = new StringBuilder("Transaction(");
        boolean first = true;

        sb.append("txId:");
        sb.append(this.txId);
        first = false;
        if (!first) sb.append(", ");
        sb.append("startSite:");
        if (this.startSite == null) {
            sb.append("null");
        } else {
            sb.append(this.startSite);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("startVTS:");
        if (this.startVTS == null) {
            sb.append("null");
        } else {
            sb.append(this.startVTS);
        }
        first = false;
        if (isSetUpdates()) {
            if (!first) sb.append(", ");
            sb.append("updates:");
            if (this.updates == null) {
                sb.append("null");
            } else {
                sb.append(this.updates);
            }
            first = false;
        }
        if (isSetSeqno()) {
            if (!first) sb.append(", ");
            sb.append("seqno:");
            sb.append(this.seqno);
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    // Checks only the reference fields, since a long has no null state; the presence of txId is
    // enforced by the standard reader instead. The standard scheme calls this before each write
    // and after each read.
    public void validate() throws TException {
        // check for required fields
        // 'txId' is a primitive, so it is checked when reading instead.
        if (startSite == null) {
            throw new TProtocolException("Required field 'startSite' was not present! Struct: " + toString());
        }
        if (startVTS == null) {
            throw new TProtocolException("Required field 'startVTS' was not present! Struct: " + toString());
        }
    }

    // Java serialization stores the struct in Thrift compact form instead of the default field
    // layout; the compact protocol uses the standard scheme, so validate runs, and any TException
    // comes out as an IOException.
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    // Reads back with the compact protocol so that data from writeObject round-trips; a missing
    // required field surfaces as an IOException.
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Java deserialization doesn't run the default constructor, so reset the isset flags here.
            __isset_bitfield = 0;
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    // Hands out a new scheme instance on each call.
    private static class TransactionStandardSchemeFactory implements SchemeFactory {
        public TransactionStandardScheme getScheme() {
            return new TransactionStandardScheme();
        }
    }

    private static class TransactionStandardScheme extends StandardScheme<Transaction> {

        /**
         * Reads field headers until STOP, and fields may arrive in any order. A known id with the
         * expected wire type is decoded and marked present. A known id with the wrong type, or an
         * unknown id, is skipped with TProtocolUtil.skip so the stream stays aligned. A repeated
         * id overwrites the earlier value.
         */
        public void read(TProtocol iprot, Transaction struct) throws TException {
            TField schemeField;
            iprot.readStructBegin();
            while (true)
            {
                schemeField = iprot.readFieldBegin();
                if (schemeField.type == TType.STOP) {
                    break;
                }
                switch (schemeField.id) {
                    case 1: // TX_ID
                        if (schemeField.type == TType.I64) {
                            struct.txId = iprot.readI64();
                            struct.setTxIdIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2: // START_SITE
                        if (schemeField.type == TType.STRING) {
                            struct.startSite = iprot.readString();
                            struct.setStartSiteIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3: // START_VTS
                        if (schemeField.type == TType.MAP) {
                            {
                                TMap _map10 = iprot.readMapBegin();
                                // A capacity of twice the entry count keeps the HashMap under its
                                // 0.75 load factor. For example, 10 entries ask for 20, which
                                // rounds up to a table of 32 with a threshold of 24, so filling
                                // the map causes no rehash.
                                struct.startVTS = new HashMap<>(2*_map10.size);
                                String _key11;
                                long _val12;
                                for (int _i13 = 0; _i13 < _map10.size; ++_i13)
                                {
                                    _key11 = iprot.readString();
                                    _val12 = iprot.readI64();
                                    struct.startVTS.put(_key11, _val12);
                                }
                                iprot.readMapEnd();
                            }
                            // Passing true is a no-op; the field already counts as present because
                            // the new map is non-null.
                            struct.setStartVTSIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4: // UPDATES
                        if (schemeField.type == TType.MAP) {
                            {
                                TMap _map14 = iprot.readMapBegin();
                                // Each map value is a list header followed by that many Update
                                // structs, and each struct is decoded by Update.read.
                                struct.updates = new HashMap<String,List<Update>>(2*_map14.size);
                                String _key15;
                                List<Update> _val16;
                                for (int _i17 = 0; _i17 < _map14.size; ++_i17)
                                {
                                    _key15 = iprot.readString();
                                    {
                                        TList _list18 = iprot.readListBegin();
                                        _val16 = new ArrayList<>(_list18.size);
                                        Update _elem19;
                                        for (int _i20 = 0; _i20 < _list18.size; ++_i20)
                                        {
                                            _elem19 = new Update();
                                            _elem19.read(iprot);
                                            _val16.add(_elem19);
                                        }
                                        iprot.readListEnd();
                                    }
                                    struct.updates.put(_key15, _val16);
                                }
                                iprot.readMapEnd();
                            }
                            struct.setUpdatesIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 5: // SEQNO
                        if (schemeField.type == TType.I64) {
                            struct.seqno = iprot.readI64();
                            struct.setSeqnoIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

            // check for required fields of primitive type, which can't be checked in the validate method
            if (!struct.isSetTxId()) {
                throw new TProtocolException("Required field 'txId' was not found in serialized data! Struct: " + toString());
            }
            struct.validate();
        }

        public void write(TProtocol oprot, Transaction struct) throws TException {
            // Validation runs first, so nothing is written for a struct that lacks startSite or
            // startVTS.
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            // txId is written even when its bit is clear; the other fields are written only when
            // present, and absent ones are simply left out.
            oprot.writeFieldBegin(TX_ID_FIELD_DESC);
            oprot.writeI64(struct.txId);
            oprot.writeFieldEnd();
            if (struct.startSite != null) {
                oprot.writeFieldBegin(START_SITE_FIELD_DESC);
                oprot.writeString(struct.startSite);
                oprot.writeFieldEnd();
            }
            if (struct.startVTS != null) {
                oprot.writeFieldBegin(START_VTS_FIELD_DESC);
                {
                    // The map header carries the key type, the value type and the entry count,
                    // which the reader uses to size the map and drive its loop.
                    oprot.writeMapBegin(new TMap(TType.STRING, TType.I64, struct.startVTS.size()));
                    for (Map.Entry<String, Long> _iter21 : struct.startVTS.entrySet())
                    {
                        oprot.writeString(_iter21.getKey());
                        oprot.writeI64(_iter21.getValue());
                    }
                    oprot.writeMapEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.updates != null) {
                // Repeats the outer null test, since presence of updates is defined as being
                // non-null.
                if (struct.isSetUpdates()) {
                    oprot.writeFieldBegin(UPDATES_FIELD_DESC);
                    {
                        oprot.writeMapBegin(new TMap(TType.STRING, TType.LIST, struct.updates.size()));
                        for (Map.Entry<String, List<Update>> _iter22 : struct.updates.entrySet())
                        {
                            oprot.writeString(_iter22.getKey());
                            {
                                // Each list header names STRUCT as the element type and gives the
                                // list size; each Update then writes itself.
                                oprot.writeListBegin(new TList(TType.STRUCT, _iter22.getValue().size()));
                                for (Update _iter23 : _iter22.getValue())
                                {
                                    _iter23.write(oprot);
                                }
                                oprot.writeListEnd();
                            }
                        }
                        oprot.writeMapEnd();
                    }
                    oprot.writeFieldEnd();
                }
            }
            if (struct.isSetSeqno()) {
                oprot.writeFieldBegin(SEQNO_FIELD_DESC);
                oprot.writeI64(struct.seqno);
                oprot.writeFieldEnd();
            }
            // The STOP marker ends the struct, and the reader's loop exits on it.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    private static class TransactionTupleSchemeFactory implements SchemeFactory {
        public TransactionTupleScheme getScheme() {
            return new TransactionTupleScheme();
        }
    }

    private static class TransactionTupleScheme extends TupleScheme<Transaction> {

        @Override
        public void write(TProtocol prot, Transaction struct) throws TException {
            // The tuple layout has no field ids and no STOP marker, so writer and reader follow
            // one order: txId, startSite, startVTS, a two-bit mask, then updates and seqno when
            // their bits are set. The cast requires a TTupleProtocol.
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // validate is not called here; startSite and startVTS are written directly, so both
            // must be non-null before this runs.
            oprot.writeI64(struct.txId);
            oprot.writeString(struct.startSite);
            {
                oprot.writeI32(struct.startVTS.size());
                for (Map.Entry<String, Long> _iter24 : struct.startVTS.entrySet())
                {
                    oprot.writeString(_iter24.getKey());
                    oprot.writeI64(_iter24.getValue());
                }
            }
            // Bit 0 marks updates and bit 1 marks seqno. For example, updates absent and seqno set
            // gives the set {1}, written as a two-bit value.
            BitSet optionals = new BitSet();
            if (struct.isSetUpdates()) {
                optionals.set(0);
            }
            if (struct.isSetSeqno()) {
                optionals.set(1);
            }
            oprot.writeBitSet(optionals, 2);
            if (struct.isSetUpdates()) {
                {
                    // Only counts are written for the map and its lists, because the element types
                    // are fixed by the layout.
                    oprot.writeI32(struct.updates.size());
                    for (Map.Entry<String, List<Update>> _iter25 : struct.updates.entrySet())
                    {
                        oprot.writeString(_iter25.getKey());
                        {
                            oprot.writeI32(_iter25.getValue().size());
                            for (Update _iter26 : _iter25.getValue())
                            {
                                _iter26.write(oprot);
                            }
                        }
                    }
                }
            }
            if (struct.isSetSeqno()) {
                oprot.writeI64(struct.seqno);
            }
        }

        @Override
        public void read(TProtocol prot, Transaction struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            // Required fields are read unconditionally in the writer's order and marked present.
            // No type tags are on the wire, so this depends on the writer having used the same
            // layout.
            struct.txId = iprot.readI64();
            struct.setTxIdIsSet(true);
            struct.startSite = iprot.readString();
            struct.setStartSiteIsSet(true);
            {
                // The TMap is built here only to hold the count read from the stream; the key and
                // value types are fixed.
                TMap _map27 = new TMap(TType.STRING, TType.I64, iprot.readI32());
                struct.startVTS = new HashMap<>(2*_map27.size);
                String _key28;
                long _val29;
                for (int _i30 = 0; _i30 < _map27.size; ++_i30)
                {
                    _key28 = iprot.readString();
                    _val29 = iprot.readI64();
                    struct.startVTS.put(_key28, _val29);
                }
            }
            struct.setStartVTSIsSet(true);
            // Reads the same two-bit mask the writer produced. Each optional field is read only
            // when its bit is set, so an unset one keeps whatever value this struct already held.
            BitSet incoming = iprot.readBitSet(2);
            if (incoming.get(0)) {
                {
                    TMap _map31 = new TMap(TType.STRING, TType.LIST, iprot.readI32());
                    struct.updates = new HashMap<String,List<Update>>(2*_map31.size);
                    String _key32;
                    List<Update> _val33;
                    for (int _i34 = 0; _i34 < _map31.size; ++_i34)
                    {
                        _key32 = iprot.readString();
                        {
                            TList _list35 = new TList(TType.STRUCT, iprot.readI32());
                            _val33 = new ArrayList<>(_list35.size);
                            Update _elem36;
                            for (int _i37 = 0; _i37 < _list35.size; ++_i37)
                            {
                                _elem36 = new Update();
                                _elem36.read(iprot);
                                _val33.add(_elem36);
                            }
                        }
                        struct.updates.put(_key32, _val33);
                    }
                }
                struct.setUpdatesIsSet(true);
            }
            if (incoming.get(1)) {
                struct.seqno = iprot.readI64();
                struct.setSeqnoIsSet(true);
            }
        }
    }

}
