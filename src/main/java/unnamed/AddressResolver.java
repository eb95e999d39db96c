/*
 * Gives the address of the requests of one kind (getBlockType); 0 means it holds no address for
 * the request. A Chain asks its resolvers in order and takes the first positive address from one
 * whose kind the request is.
 */
package unnamed;

import java.util.List;

public interface AddressResolver<T extends AddressRequest> {

    long getAddressOf(T node);

    Class<? extends T> getBlockType();

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static class Chain implements AddressResolver<AddressRequest> {

        private final List<AddressResolver> resolvers;

        private Chain(List<AddressResolver> resolvers) {
            this.resolvers = resolvers;
        }

        public static Chain of(AddressResolver... resolvers) {
            return new Chain(List.of(resolvers));
        }

        @Override
        public long getAddressOf(AddressRequest node) {
            for (AddressResolver resolver : resolvers) {
                if (resolver.getBlockType().isInstance(node)) {
                    long addr = resolver.getAddressOf(node);
                    if (addr > 0) {
                        return addr;
                    }
                }
            }
            return 0;
        }

        @Override
        public Class<AddressRequest> getBlockType() {
            return AddressRequest.class;
        }
    }
}
