<?xml version="1.0" encoding="UTF-8"?>
<?name Momsöversikt?>
<?description Summan av avgifter och moms för varje momssats?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Momsöversikt</xsl:variable>

	<xsl:key name="vat" match="Receipt//Leaf" use="@vatPercentage"/>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Receipt//Leaf[generate-id() = generate-id(key('vat', @vatPercentage)[1])]"/>
			<xsl:with-param name="sort" select="'vatPercentage'"/>
			<xsl:with-param name="cols" select="'vatPercentage sums vats'"/>
			<xsl:with-param name="heads">Moms %|Summa|Moms</xsl:with-param>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="Leaf" mode="cell">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = 'sums'"><xsl:value-of select="sum(key('vat', @vatPercentage)/@sum)"/></xsl:when>
			<xsl:when test="$col = 'vats'"><xsl:value-of select="sum(key('vat', @vatPercentage)/@totalVat)"/></xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="value">
					<xsl:with-param name="col" select="$col"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
