<?xml version="1.0" encoding="UTF-8"?>
<?name Beställda produkter, summerat?>
<?description Antal beställda av varje produkt och variant?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Beställda produkter</xsl:variable>

	<xsl:key name="product" match="Club/Teams/Team/Products/Product" use="@fullName"/>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/Products/Product[generate-id() = generate-id(key('product', @fullName)[1])]"/>
			<xsl:with-param name="sort" select="'fullName'"/>
			<xsl:with-param name="cols" select="'productName variantName total'"/>
			<xsl:with-param name="widths" select="'4 3 1'"/>
			<xsl:with-param name="heads">Produkt|Variant|Antal</xsl:with-param>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="Product" mode="cell">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = 'total'"><xsl:value-of select="sum(key('product', @fullName)/@count)"/></xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="value">
					<xsl:with-param name="col" select="$col"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
