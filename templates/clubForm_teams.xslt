<?xml version="1.0" encoding="UTF-8"?>
<?name Anmälda lag?>
<?description Klubbarnas anmälda lag med klass, antal och ledare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Anmälda lag</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@name, ' (', @regId, ')')"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Teams/Team"/>
				<xsl:with-param name="cols" select="'name categoryName persons Admin/name Admin/phone Admin/email'"/>
				<xsl:with-param name="widths" select="'3 3 1 3 2 3'"/>
				<xsl:with-param name="heads">Lag|Klass|Personer|Ledare|Telefon|E-post</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
