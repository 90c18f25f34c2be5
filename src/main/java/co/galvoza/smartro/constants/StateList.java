/*
 * Fixed list of state names an address form can offer, sorted alphabetically; code that picks an
 * entry by its index depends on this order.
 */
package co.galvoza.smartro.constants;

/**
 * States and union territories of India, offered for an address.
 */
public class StateList {

    /**
     * Index 20 is Maharashtra, the entry the address test picks by position; adding or removing a
     * name before it shifts that index and breaks the test.
     */
    public static final String[] STATES = {
            "Andaman and Nicobar Islands",
            "Andhra Pradesh",
            "Arunachal Pradesh",
            "Assam",
            "Bihar",
            "Chandigarh",
            "Chhattisgarh",
            "Dadra and Nagar Haveli and Daman and Diu",
            "Delhi",
            "Goa",
            "Gujarat",
            "Haryana",
            "Himachal Pradesh",
            "Jammu and Kashmir",
            "Jharkhand",
            "Karnataka",
            "Kerala",
            "Ladakh",
            "Lakshadweep",
            "Madhya Pradesh",
            "Maharashtra",
            "Manipur",
            "Meghalaya",
            "Mizoram",
            "Nagaland",
            "Odisha",
            "Puducherry",
            "Punjab",
            "Rajasthan",
            "Sikkim",
            "Tamil Nadu",
            "Telangana",
            "Tripura",
            "Uttar Pradesh",
            "Uttarakhand",
            "West Bengal"
    };
}
