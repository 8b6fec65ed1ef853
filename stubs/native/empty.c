/* Stand-in for the maker's onnxruntime_asleep, crypto_asleep and ssl_asleep libraries: the SDK only loads them. */
