/*
 * Pairs a FeatureCode with a user count and an expiry date kept as an int; it offers only getters,
 * so the three values stay as the constructor set them.
 */
package obrera.types;

    public class LicensedFeature {
        
        private FeatureCode m_FeatureCode ; 
        private int m_NumberUsers ; 
        private int m_ExpiryDate ; 
        
        public LicensedFeature(FeatureCode code, int numberUsers, int expiryDate) {
            
            m_FeatureCode = code ; 
            m_NumberUsers = numberUsers ; 
            m_ExpiryDate = expiryDate ; 
            
        }
        
        public FeatureCode getFeatureCode() { return m_FeatureCode ; }
        public int getNumberUsers() { return m_NumberUsers ; }
        public int getExpiryDate() { return m_ExpiryDate ; }
        
        
    }
