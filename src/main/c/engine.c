int daf_placeholder;
